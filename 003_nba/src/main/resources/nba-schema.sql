-- NBA schema for PostgreSQL: every table and column the engine, its catalogs, the agent and the web
-- client name. Types follow the casts the code applies to the values (Integer -> integer, Long -> bigint,
-- Boolean -> boolean not null, String -> varchar/text, Timestamp -> timestamp). Names are unquoted, so
-- they match in any case. Child rows go with their parent (ON DELETE CASCADE).

-- Catalogs (com.adventnet.nba.meta)
CREATE TABLE DataType (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	DESP varchar(250)
);

CREATE TABLE Field (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	FALIAS varchar(100),
	TYPE integer NOT NULL REFERENCES DataType(ID),
	FORMATIZER_NAME varchar(250),
	DESP varchar(250)
);

CREATE TABLE Format (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	DESP varchar(250),
	TRANSLATELET_NAME varchar(250)
);

CREATE TABLE DataCtgy (
	DCID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	DESP varchar(250),
	PROCESSMODE integer,
	INSERTMODE integer,
	STREAMTO integer,
	MAXSIZE integer,
	MAXSPAN integer,
	MAXPENDING integer,
	TRANSFORMLET_NAME varchar(250),
	THRESHOLDLET_NAME varchar(250),
	RESOURCEMAPLET_NAME varchar(250),
	DBMAPLET_NAME varchar(250),
	COMPARATOR_NAME varchar(250),
	RATIONALIZELET_NAME varchar(250)
);

CREATE TABLE DataCtgyParameter (
	ID integer PRIMARY KEY,
	DCID integer NOT NULL REFERENCES DataCtgy(DCID) ON DELETE CASCADE,
	NAME varchar(100) NOT NULL,
	PVALUE varchar(1000)
);

CREATE TABLE DataCtgyField (
	DCID integer NOT NULL REFERENCES DataCtgy(DCID) ON DELETE CASCADE,
	FIELD integer NOT NULL REFERENCES Field(ID) ON DELETE CASCADE,
	PRIMARY KEY (DCID, FIELD)
);

-- TYPE 1 EVENT, 2 RECORD, 3 UPDATE; STATUS 1 enabled, 0 disabled, -1 expired; a null mode or plug-in
-- name takes the category's.
CREATE TABLE Stream (
	SID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	SALIAS varchar(250),
	DESP varchar(250),
	CTGY integer NOT NULL REFERENCES DataCtgy(DCID),
	TYPE integer NOT NULL,
	STATUS integer NOT NULL DEFAULT 1,
	PROCESSMODE integer,
	INSERTMODE integer,
	STREAMTO integer,
	MAXSIZE integer,
	MAXSPAN integer,
	MAXPENDING integer,
	TRANSFORMLET_NAME varchar(250),
	THRESHOLDLET_NAME varchar(250),
	RESOURCEMAPLET_NAME varchar(250),
	DBMAPLET_NAME varchar(250),
	COMPARATOR_NAME varchar(250),
	RATIONALIZELET_NAME varchar(250)
);

CREATE TABLE StreamParameter (
	ID integer PRIMARY KEY,
	SID integer NOT NULL REFERENCES Stream(SID) ON DELETE CASCADE,
	NAME varchar(100) NOT NULL,
	PVALUE varchar(1000)
);

CREATE TABLE StreamField (
	SID integer NOT NULL REFERENCES Stream(SID) ON DELETE CASCADE,
	FIELD integer NOT NULL REFERENCES Field(ID) ON DELETE CASCADE,
	PRIMARY KEY (SID, FIELD)
);

-- TASK 0 PROCESS, 1 INSERT, 2 DEQUEUE, 3 UPDATE; MODE 0 MAXSESSIONS, 1 MAXROPES
CREATE TABLE WorkLoad (
	WID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	TASK integer NOT NULL,
	MODE integer NOT NULL DEFAULT 0,
	MAXCOUNT integer NOT NULL DEFAULT 1,
	STRENGTH integer NOT NULL DEFAULT 1
);

CREATE TABLE StreamLoad (
	ID integer PRIMARY KEY,
	WID integer NOT NULL REFERENCES WorkLoad(WID) ON DELETE CASCADE,
	STREAM integer NOT NULL REFERENCES Stream(SID) ON DELETE CASCADE
);

CREATE TABLE CtgyLoad (
	ID integer PRIMARY KEY,
	WID integer NOT NULL REFERENCES WorkLoad(WID) ON DELETE CASCADE,
	CTGY integer NOT NULL REFERENCES DataCtgy(DCID) ON DELETE CASCADE
);

CREATE TABLE EngineParameter (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL,
	PVALUE varchar(1000),
	DESP varchar(250)
);

CREATE TABLE ProblemClass (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	DESP varchar(250)
);

-- SEVERITY holds a severity name (Info, Warning, Major, Critical); BASEPROBLEM the NAME of a problem
CREATE TABLE Problem (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	PROBLEMCLASS integer REFERENCES ProblemClass(ID),
	BASEPROBLEM varchar(100) NOT NULL,
	SEVERITY varchar(50),
	STATUS integer NOT NULL DEFAULT 1,
	DESP varchar(250)
);

CREATE TABLE ResourceType (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	DESP varchar(250)
);

CREATE TABLE ResourceContext (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	TYPE integer REFERENCES ResourceType(ID),
	DESP varchar(250)
);

CREATE TABLE MenRole (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	DESP varchar(250)
);

CREATE TABLE MenType (
	ID integer PRIMARY KEY,
	NAME varchar(100) NOT NULL UNIQUE,
	DESP varchar(250)
);

-- Filters: CTGY 1 ignore events (white list), 2 discard flows, 3 discard facts, 4 disable resources,
-- 5 reserved IPs, 6 geography, 7 topology, 8 reserved IPv6; STMID -1 = every stream; FLAG 1 = exclude
CREATE TABLE Filter (
	FID bigint PRIMARY KEY,
	NAME varchar(250) NOT NULL,
	DESP varchar(250),
	CTGY integer NOT NULL,
	STMID integer NOT NULL DEFAULT -1,
	ACTIONS varchar(250),
	STATUS integer NOT NULL DEFAULT 1
);

CREATE TABLE FilterFieldPoint (
	FID bigint NOT NULL REFERENCES Filter(FID) ON DELETE CASCADE,
	FIELD integer NOT NULL,
	POINTVALUE varchar(250),
	FLAG integer NOT NULL DEFAULT 0
);

CREATE TABLE FilterFieldRange (
	FID bigint NOT NULL REFERENCES Filter(FID) ON DELETE CASCADE,
	FIELD integer NOT NULL,
	STARTVALUE varchar(250),
	ENDVALUE varchar(250),
	FLAG integer NOT NULL DEFAULT 0
);

CREATE TABLE FilterFieldNetwork (
	FID bigint NOT NULL REFERENCES Filter(FID) ON DELETE CASCADE,
	FIELD integer NOT NULL,
	NETVALUE varchar(250),
	MASKVALUE varchar(250),
	FLAG integer NOT NULL DEFAULT 0
);

-- Rules: RID is given by the database; RULESEQ / RULEHITCOUNT are comma lists; LASTMSGTIME holds text
CREATE TABLE NbaRule (
	RID bigserial PRIMARY KEY,
	NAME varchar(250) NOT NULL,
	DESP varchar(250),
	CTGY integer NOT NULL,
	STATUS integer NOT NULL DEFAULT 1,
	GROUPNAME varchar(100),
	ISMULTIRULE boolean NOT NULL DEFAULT false,
	ISPARENTRULE boolean NOT NULL DEFAULT false,
	RULESEQ varchar(1000),
	RULEHITCOUNT varchar(1000),
	THRESHOLDTIME bigint,
	CLONERULEID bigint,
	PARENTRULEID bigint,
	LASTMSGTIME varchar(50)
);

CREATE TABLE FieldPoint (
	RID bigint NOT NULL REFERENCES NbaRule(RID) ON DELETE CASCADE,
	FIELD integer NOT NULL,
	POINTVALUE varchar(250),
	FLAG integer NOT NULL DEFAULT 0
);

-- CONTEXT -1 = record streams (no resource context)
CREATE TABLE RuleMap (
	NBARULE bigint NOT NULL REFERENCES NbaRule(RID) ON DELETE CASCADE,
	STATUS integer NOT NULL DEFAULT 1,
	CONTEXT integer NOT NULL,
	STREAM integer NOT NULL
);

CREATE TABLE CorrelationFilter (
	RULEID bigint NOT NULL REFERENCES NbaRule(RID) ON DELETE CASCADE,
	CRITERIA varchar(100),
	VALUE varchar(4000)
);

-- Host product tables read by the engine
CREATE TABLE Hosts (
	HOST_ID bigint PRIMARY KEY,
	DNS_NAME varchar(250)
);

CREATE TABLE System_Properties (
	PROP_ID serial PRIMARY KEY,
	PARAMETER varchar(100) NOT NULL,
	PARAMVALUE varchar(250)
);

-- Events. EVID is read as Integer by the client and the purge task. RULEID, COUNT and HOUR are the
-- columns InsertTask's own insert names.
CREATE TABLE NBA_FE (
	EVID serial PRIMARY KEY,
	CTGY integer,
	KIND integer,
	STREAM integer,
	PROBLEM integer,
	PROBLEMCLASS integer,
	SEVERITY integer,
	STATUS integer,
	STARTON timestamp,
	ENDON timestamp,
	RSCTYPE integer,
	RSCNAME varchar(250),
	SUMMARY text,
	OFFENDERS text,
	TARGETS text,
	TRANSITS text,
	HITS bigint,
	RULEID bigint,
	COUNT integer,
	HOUR timestamp
);
CREATE INDEX NBA_FE_STARTON ON NBA_FE (STARTON);

-- LDIST_* hold "count: [values]". An event's rows here, in NBA_FE_Util and NBA_FE_ALERT are added
-- right after its NBA_FE row on the same connection and take its EVID by default.
CREATE TABLE NBA_FE_SDAgg (
	EVID integer PRIMARY KEY DEFAULT currval('nba_fe_evid_seq') REFERENCES NBA_FE(EVID) ON DELETE CASCADE,
	SUM_OCTETS bigint,
	SUM_PACKETS bigint,
	CNT_FLOWS bigint,
	LDIST_SIP text,
	LDIST_DIP text,
	LDIST_SNET text,
	LDIST_DNET text,
	LDIST_SPORT text,
	LDIST_DPORT text,
	LDIST_APP text,
	LDIST_ICMPPORT text,
	LDIST_TCPFLAGS text,
	LDIST_PROTO text,
	LDIST_TOS text,
	LDIST_RIP text,
	LDIST_IN_INTF text,
	LDIST_OUT_INTF text,
	LDIST_CONN text
);

-- QUERY_URL: a flow condition over NBA_RAWFLOW, e.g. "SRC_IF in (1) and DST_IF in (2)"
CREATE TABLE NBA_FE_Util (
	EVID integer PRIMARY KEY DEFAULT currval('nba_fe_evid_seq') REFERENCES NBA_FE(EVID) ON DELETE CASCADE,
	QUERY_URL text
);

-- Alert profiles. The client reads the joined NBA_AlertProfile.*, NBA_Alert_Filter.*,
-- NBA_Alert_FilterFieldRange.* by position: 0-7 the profile, 10 STREAM, 11 PROBLEM, 16-19 FIELD,
-- STARTVALUE, ENDVALUE, FLAG; so the column order below is part of the contract.
CREATE TABLE NBA_AlertProfile (
	PROFILE_ID integer PRIMARY KEY,
	PROFILE_NAME varchar(250) NOT NULL UNIQUE,
	DESCRIPTION varchar(1000),
	STATE integer NOT NULL DEFAULT 1,
	ACTION integer,
	EMAIL varchar(1000),
	SMS varchar(1000),
	MAXCOUNT integer
);

CREATE TABLE NBA_Alert_Filter (
	FID integer PRIMARY KEY,
	PROFILE_ID integer NOT NULL REFERENCES NBA_AlertProfile(PROFILE_ID) ON DELETE CASCADE,
	STREAM integer,
	PROBLEM integer
);

CREATE TABLE NBA_Alert_FilterFieldRange (
	ID serial PRIMARY KEY,
	FID integer NOT NULL REFERENCES NBA_Alert_Filter(FID) ON DELETE CASCADE,
	PROFILE_ID integer,
	DESP varchar(250),
	FIELD integer,
	STARTVALUE varchar(250),
	ENDVALUE varchar(250),
	FLAG integer NOT NULL DEFAULT 0
);

CREATE TABLE NBA_FE_ALERT (
	PROFILE_ID integer NOT NULL REFERENCES NBA_AlertProfile(PROFILE_ID) ON DELETE CASCADE,
	EVID integer NOT NULL DEFAULT currval('nba_fe_evid_seq') REFERENCES NBA_FE(EVID) ON DELETE CASCADE,
	STARTON timestamp,
	ENDON timestamp,
	EVENT_MESSAGE text,
	PRIMARY KEY (PROFILE_ID, EVID)
);

-- Routers the host has read flows from (NBA_RAWFLOW.ROUTER_ID), registered again at each start
CREATE TABLE NBA_ROUTER (
	ROUTER_ID integer PRIMARY KEY,
	ROUTER_IP varchar(50) NOT NULL UNIQUE
);

-- Flows the host keeps for an event's troubleshooting report (ReportDetailsBean); the report selects
-- them by COLLECTION_TIME, when the flow was read.
CREATE TABLE NBA_RAWFLOW (
	ID bigserial PRIMARY KEY,
	ROUTER_ID integer,
	SRC_IP varchar(50),
	DST_IP varchar(50),
	SRC_PORT integer,
	DST_PORT integer,
	PROTOCOL integer,
	TOS integer,
	TCPFLAGS integer,
	APP varchar(100),
	SRC_IF integer,
	DST_IF integer,
	BYTES bigint,
	PACKETS bigint,
	STARTTIME timestamp,
	ENDTIME timestamp,
	COLLECTION_TIME timestamp NOT NULL DEFAULT now()
);

-- Engine counters the agent's provider (AGENTPROVIDER) dumps
CREATE TABLE NBA_AGENTSTATS (
	ID bigserial PRIMARY KEY,
	DUMPON timestamp NOT NULL,
	STATNAME varchar(100) NOT NULL,
	STATVALUE bigint
);

-- Time slot of the client's charts: the timestamp rounded up to the next multiple of n minutes
-- (counted from the epoch); a timestamp already on a boundary stays as it is.
CREATE FUNCTION ceiling_minutes(ts timestamp, n integer) RETURNS timestamp AS $$
	SELECT timestamp 'epoch' + ceil(extract(epoch FROM ts) / (n * 60)) * (n * 60) * interval '1 second'
$$ LANGUAGE sql IMMUTABLE;
