-- NBA configuration data: the rows NbaEngine.build() loads through the catalogs that the parameters
-- ENGINE_CATALOGS and APPLICATION_CATALOGS name (in that order), set up so that flow records raise events
-- for two rules (SSH connection attempts, ICMP traffic), with one white-list (ignore events) filter and
-- one discard-flows filter. Codes are the engine's: stream TYPE 1 EVENT / 2 RECORD, STATUS 1 enabled,
-- PROCESSMODE 1 must process / 0 neutral, INSERTMODE -2 must not insert / 0 neutral, workload TASK
-- 0 process / 1 insert / 2 dequeue / 3 update, filter CTGY 1 ignore events / 2 discard flows.
--
-- Plug-in classes named here. From the project: com.adventnet.nba.engine.GenThresholdlet,
-- com.adventnet.nba.engine.GenDbMaplet (maps a GenEvent through its getTableList()/getRowList()) and the
-- formatizers com.adventnet.nba.meta.StreamLongizer, ProblemLongizer, ObjectMapStringizer. From the host
-- (stubs/), each public with a public no-argument constructor:
--
-- * com.adventnet.netflow.nba.engine.FlowTranslatelet implements com.adventnet.nba.engine.Translatelet
--   (Format 1 "NetFlow"): keeps the Format given by setFormat; isInput(raw) is true for the raw flow object
--   the start feeds; translate(raw, sess) gives one FlowRecord per flow (null when it cannot be read).
-- * com.adventnet.netflow.nba.engine.FlowRecord implements com.adventnet.nba.data.Record: a flow of
--   stream FlowRecord (SID 1, getStream() 1) in category LogRecord (getCtgy() 1); get(fid) answers by
--   FieldCatalog id: SIP, DIP, RIP as java.net.Inet4Address; SPORT, DPORT, PROTO, IINTF, OUT_INTF as
--   Integer; OCTETS, PACKETS, FLOWSTART, FLOWEND (epoch ms) as Long (the input line has no TOS, TCPFLAGS, APP);
--   getRecordKey() = new RecordKey(getStream()); getSeqNo() a Long unique and rising per record;
--   get/setState; isReady() true; getRationalize() 3 (none); getProcess() 1; getInsert() 2 (records are
--   not written); the processed / rationalized / inserted flags settable.
-- * com.adventnet.netflow.nba.engine.FlowResourceMaplet implements com.adventnet.nba.engine.ResourceMaplet
--   (categories 1 and 2): mapResourceList(record, context, sess) gives the address the resource context
--   names (1 Source = SIP, 2 Destination = DIP) as one com.adventnet.nba.data.Resource: type 1
--   (ResourceType Ip), name the dotted address, bigId the address as a positive BigInteger; null
--   when the record has no such address.
-- * com.adventnet.netflow.nba.engine.FlowTransformlet extends com.adventnet.nba.engine.GenTransformlet
--   (category 2, every event stream): newEvent builds one event (a GenEvent subclass, below) for the
--   EventKey with ctgy 2, getKind(), getSeverity(), the Problem ProblemCatalog.get(getProblem()), status 1
--   (Open), start/end from FLOWSTART/FLOWEND, first/last arrival now, activeTO/inactiveTO/spanOut from
--   getActiveTO()/getInActiveTO()/getSpanOut(), and the aggregates of the record: CNT_FLOWS, SUM_OCTETS,
--   SUM_PACKETS as com.adventnet.nba.util.XLong (CNT_FLOWS is what the thresholds "(CNT_FLOWS ge N)" count)
--   and LDIST_SIP, LDIST_DIP, LDIST_SPORT, LDIST_DPORT, LDIST_PROTO, LDIST_RIP, LDIST_IN_INTF,
--   LDIST_OUT_INTF as TreeMap value -> count; merge adds the record to the overlapping event(s) (counts,
--   sums, maps, end time, last arrival) and returns them; ignore returns null; getOverlapRange gives the
--   range of the event a flow joins (e.g. a LongRange FLOWSTART..FLOWEND widened by the stream's
--   INACTIVETO); lookupDiscardFilters(t) gives the ids FilterEngine.lookup(t, new FilterKey(2,
--   getStream().getId())) finds (filter category 2, DISCARDFLOWS), null when none.
--   The event class it builds (e.g. com.adventnet.netflow.nba.engine.FlowEvent extends
--   com.adventnet.nba.data.GenEvent, not named here) returns through getTableList()/getRowList() (that
--   GenDbMaplet calls) the NBA_FE row of GenEvent plus SUMMARY (getSummary() with the offender / target /
--   routed-via lines), OFFENDERS, TARGETS, TRANSITS, HITS, and the NBA_FE_SDAgg and NBA_FE_Util rows.
-- * com.adventnet.netflow.nba.meta.IpLongizer implements com.adventnet.nba.meta.Formatizer (fields SIP,
--   DIP, RIP): toLong("a.b.c.d") is the address as a long (NbaUtil.tolong), null when not an
--   address; toString(value) is the dotted form of a Long or an Inet4Address. Rule and filter points on
--   these fields are written as addresses.
-- * com.adventnet.netflow.nba.meta.ResourceLongizer implements com.adventnet.nba.meta.Formatizer (field
--   RESOURCE): toLong(name) is the hash code of the name, the value Resource.get gives RESOURCE (and so
--   GenEvent.get for its events); points on RESOURCE are written as resource names.
-- * com.adventnet.netflow.nba.meta.InterfaceLongizer implements com.adventnet.nba.meta.Formatizer (field
--   IINTF): toLong("router (interface name)") is the id of the interface of that name in
--   FlowInterfaceCatalog, the value a flow record gives IINTF; points on IINTF are written as the
--   routed-via entries an event lists.
-- * com.adventnet.nba.agent.NbaStatsAgentProvider implements com.adventnet.nba.agent.AgentProvider
--   (parameter AGENTPROVIDER; own code in 003_nba): static getInstance(); getTableList() {"NBA_AGENTSTATS"};
--   getFirstRowList / getRowList(table) one row (DUMPON, STATNAME, STATVALUE) per counter of NbaStatsAgent;
--   get(name) one counter; getString(mode[, name]) the counters (or the named cache / catalog) as TEXT/XML.

INSERT INTO EngineParameter (ID, NAME, PVALUE, DESP) VALUES
(1, 'ENGINE_CATALOGS', 'com.adventnet.nba.meta.DataTypeCatalog, com.adventnet.nba.meta.FieldCatalog, com.adventnet.nba.meta.DataKindCatalog, com.adventnet.nba.meta.SeverityCatalog, com.adventnet.nba.meta.StatusCatalog, com.adventnet.nba.meta.ProblemClassCatalog, com.adventnet.nba.meta.ProblemCatalog, com.adventnet.nba.meta.ResourceTypeCatalog, com.adventnet.nba.meta.ResourceContextCatalog, com.adventnet.nba.meta.DataCtgyCatalog, com.adventnet.nba.meta.StreamCatalog, com.adventnet.nba.meta.WorkLoadCatalog', 'Engine catalogs, loaded in this order'),
(2, 'APPLICATION_CATALOGS', 'com.adventnet.nba.meta.FormatCatalog, com.adventnet.nba.meta.FilterCatalog, com.adventnet.nba.meta.RuleCatalog, com.adventnet.nba.meta.I18NCatalog', 'Application catalogs, loaded after the engine catalogs'),
(3, 'ENGINE_AS_DAEMON', 'true', 'Scheduler thread as daemon'),
(4, 'SCHEDULERTASK_SLEEPTIME', '1000', 'ms'),
(5, 'PROCESSTASK_SLEEPTIME', '50', 'ms'),
(6, 'INSERTTASK_SLEEPTIME', '100', 'ms'),
(7, 'DEQUEUETASK_SLEEPTIME', '1000', 'ms'),
(8, 'UPDATETASK_SLEEPTIME', '1000', 'ms'),
(9, 'DATAMGMTTASK_SLEEPTIME', '60000', 'ms between purges of NBA_FE'),
(10, 'NBA_FE_MAXROWS', '100000', 'Rows NBA_FE keeps'),
(11, 'AGENTTASK_SLEEPTIME', '2000', 'ms'),
(12, 'AGENTPROVIDER', 'com.adventnet.nba.agent.NbaStatsAgentProvider', 'Agent provider class'),
(13, 'AGENTDATABASEDUMPMODE', 'TRUE', NULL),
(14, 'AGENTDATABASEDUMPPERIOD', '600000', 'ms'),
(15, 'AGENTDATABASEDUMPLIMIT', '-1', 'no limit'),
(16, 'AGENTDATABASEDUMPSTARTLAG', '2000', 'ms after start'),
(17, 'AGENTDATABASEMAXROWS', '10000', NULL),
(18, 'AGENTLOGFILEDUMPMODE', 'TRUE', NULL),
(19, 'AGENTLOGFILEDUMPPERIOD', '600000', 'ms'),
(20, 'AGENTLOGFILEDUMPLIMIT', '-1', 'no limit'),
(21, 'AGENTLOGFILEDUMPSTARTLAG', '2000', 'ms after start'),
(22, 'RTYPE_DTYPE', 'BYTE', 'Resource type width in resource keys'),
(23, 'STREAM_INVIDX_PARAMS', 'PROBLEM,IGNOREGROUP,KIND', 'Stream parameters indexed by value'),
(24, 'RESOURCE_CACHE', 'OFF', NULL),
(25, 'RESOURCE_MAXSIZE', '100000', NULL),
(26, 'RESOURCE_COUNTING', 'OFF', NULL),
(27, 'RESOURCE_SCORING', 'OFF', NULL),
(28, 'RECORDKEY_MAXSIZE', '10', NULL),
(29, 'EVENTKEY_MAXSIZE', '100000', NULL),
(30, 'PENDINGKEY_MAXSIZE', '1000', NULL),
(31, 'RESOURCE_STREAM_SORT', 'OFF', NULL),
(32, 'STREAM_SEGMENTER', 'OFF', NULL),
(33, 'STREAM_RTYPE_SEGMENTER', 'OFF', NULL),
(34, 'RTYPE_SEGMENTER', 'OFF', NULL),
(35, 'RESOURCE_SEGMENTER', 'OFF', NULL),
(36, 'EVENTKEY_SCORING', 'OFF', NULL),
(37, 'OFN_LOCN_MODE', '3', NULL),
(38, 'TGT_LOCN_MODE', '3', NULL),
(39, 'isNBAShutdown', 'false', NULL);

INSERT INTO DataType (ID, NAME, DESP) VALUES
(1, 'String', NULL), (2, 'Byte', NULL), (3, 'Short', NULL), (4, 'Integer', NULL), (5, 'Long', NULL),
(6, 'Timestamp', NULL), (7, 'Inet4Address', NULL), (8, 'Inet6Address', NULL), (9, 'TreeMap', NULL),
(10, 'HashMap', NULL), (11, 'ArrayList', NULL), (12, 'XLong', NULL), (13, 'Integer[]', NULL),
(14, 'IntegerList', NULL), (15, 'MinMax', NULL);

INSERT INTO Field (ID, NAME, FALIAS, TYPE, FORMATIZER_NAME, DESP) VALUES
(1, 'STREAM', 'Stream', 4, 'com.adventnet.nba.meta.StreamLongizer', 'Event stream'),
(2, 'RTYPE', 'Resource Type', 4, NULL, 'Event resource type'),
(3, 'SPAN', 'Span', 5, NULL, 'Event span, ms'),
(4, 'STARTON', 'Start Time', 5, NULL, 'Event start, epoch ms'),
(5, 'ENDON', 'End Time', 5, NULL, 'Event end, epoch ms'),
(6, 'RESOURCE', 'Resource', 7, 'com.adventnet.netflow.nba.meta.ResourceLongizer', 'Event resource'),
(7, 'PROBLEM', 'Problem', 4, 'com.adventnet.nba.meta.ProblemLongizer', 'Event problem'),
(10, 'SIP', 'Source IP', 7, 'com.adventnet.netflow.nba.meta.IpLongizer', NULL),
(11, 'DIP', 'Destination IP', 7, 'com.adventnet.netflow.nba.meta.IpLongizer', NULL),
(12, 'SPORT', 'Source Port', 4, NULL, NULL),
(13, 'DPORT', 'Destination Port', 4, NULL, NULL),
(14, 'PROTO', 'Protocol', 4, NULL, NULL),
(15, 'TOS', 'TOS', 4, NULL, NULL),
(16, 'TCPFLAGS', 'TCP Flags', 4, NULL, NULL),
(17, 'OCTETS', 'Bytes', 5, NULL, NULL),
(18, 'PACKETS', 'Packets', 5, NULL, NULL),
(19, 'IINTF', 'Input Interface', 4, 'com.adventnet.netflow.nba.meta.InterfaceLongizer', NULL),
(20, 'OUT_INTF', 'Output Interface', 4, NULL, NULL),
(21, 'RIP', 'Router IP', 7, 'com.adventnet.netflow.nba.meta.IpLongizer', NULL),
(22, 'FLOWSTART', 'Flow Start', 5, NULL, 'epoch ms'),
(23, 'FLOWEND', 'Flow End', 5, NULL, 'epoch ms'),
(24, 'APP', 'Application', 1, NULL, NULL),
(30, 'CNT_FLOWS', 'Flows', 12, NULL, NULL),
(31, 'SUM_OCTETS', 'Traffic', 12, NULL, NULL),
(32, 'SUM_PACKETS', 'Packets Sum', 12, NULL, NULL),
(33, 'LDIST_SIP', 'Source IPs', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(34, 'LDIST_DIP', 'Destination IPs', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(35, 'LDIST_SPORT', 'Source Ports', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(36, 'LDIST_DPORT', 'Destination Ports', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(37, 'LDIST_PROTO', 'Protocols', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(38, 'LDIST_RIP', 'Routers', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(39, 'LDIST_IN_INTF', 'Input Interfaces', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(40, 'LDIST_OUT_INTF', 'Output Interfaces', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(41, 'LDIST_SNET', 'Source Networks', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(42, 'LDIST_DNET', 'Destination Networks', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(43, 'LDIST_APP', 'Applications', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(44, 'LDIST_ICMPPORT', 'ICMP Types', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(45, 'LDIST_TCPFLAGS', 'TCP Flags Seen', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(46, 'LDIST_TOS', 'TOS Values', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(47, 'LDIST_CONN', 'Connections', 9, 'com.adventnet.nba.meta.ObjectMapStringizer', NULL),
(50, 'EVID', 'Event Id', 5, NULL, 'Field of the points of rules made by the rule editor');

INSERT INTO Format (ID, NAME, DESP, TRANSLATELET_NAME) VALUES
(1, 'NetFlow', 'Flow records', 'com.adventnet.netflow.nba.engine.FlowTranslatelet');

INSERT INTO ProblemClass (ID, NAME, DESP) VALUES
(1, 'Bad Src-Dst', 'Traffic of known bad sources or destinations'),
(2, 'Suspect Flows', 'Flows of a suspect form'),
(3, 'DDoS', 'Denial of service'),
(4, 'Scans', 'Probing of hosts or services');

INSERT INTO Problem (ID, NAME, PROBLEMCLASS, BASEPROBLEM, SEVERITY, STATUS, DESP) VALUES
(1, 'SSH Scan', 4, 'SSH Scan', 'Major', 1, 'Many SSH connection attempts from one source'),
(2, 'ICMP Flood', 3, 'ICMP Flood', 'Critical', 1, 'Many ICMP flows from one source');

INSERT INTO ResourceType (ID, NAME, DESP) VALUES
(1, 'Ip', 'IPv4 address');

INSERT INTO ResourceContext (ID, NAME, TYPE, DESP) VALUES
(1, 'Source', 1, 'Source address of a flow'),
(2, 'Destination', 1, 'Destination address of a flow');

INSERT INTO MenRole (ID, NAME, DESP) VALUES
(1, 'Offender', NULL), (2, 'Target', NULL), (3, 'Transit', NULL);

-- "LogRecord" is the name the rule editor (RuleCatalog) looks up for the records' category.
INSERT INTO DataCtgy (DCID, NAME, DESP, PROCESSMODE, INSERTMODE, STREAMTO, MAXSIZE, MAXSPAN, MAXPENDING,
	TRANSFORMLET_NAME, THRESHOLDLET_NAME, RESOURCEMAPLET_NAME, DBMAPLET_NAME, COMPARATOR_NAME, RATIONALIZELET_NAME) VALUES
(1, 'LogRecord', 'Flow records', 1, -2, 60000, 10000, 60000, 1000,
	NULL, NULL, 'com.adventnet.netflow.nba.engine.FlowResourceMaplet', NULL, NULL, NULL),
(2, 'FlowEvent', 'Flow events aggregated per resource', 0, 0, 60000, 1000, 3600000, 1000,
	'com.adventnet.netflow.nba.engine.FlowTransformlet', 'com.adventnet.nba.engine.GenThresholdlet',
	'com.adventnet.netflow.nba.engine.FlowResourceMaplet', 'com.adventnet.nba.engine.GenDbMaplet', NULL, NULL);

INSERT INTO DataCtgyParameter (ID, DCID, NAME, PVALUE) VALUES
(1, 2, 'ACTIVETO', '300000'),
(2, 2, 'INACTIVETO', '60000'),
(3, 2, 'SPANOUT', '600000'),
(4, 2, 'ACCRUALMODE', 'RESTART'),
(5, 2, 'KIND', 'SAgg'),
(6, 2, 'SLEEPMODE', 'FIXEDCYCLE'),
(7, 2, 'LOCATION_DEPTH', '1');

INSERT INTO DataCtgyField (DCID, FIELD) VALUES
(1, 10), (1, 11), (1, 12), (1, 13), (1, 14), (1, 15), (1, 16), (1, 17), (1, 18), (1, 19), (1, 20),
(1, 21), (1, 22), (1, 23), (1, 24),
(2, 30), (2, 31), (2, 32), (2, 33), (2, 34), (2, 35), (2, 36), (2, 37), (2, 38), (2, 39), (2, 40);

INSERT INTO Stream (SID, NAME, SALIAS, DESP, CTGY, TYPE, STATUS) VALUES
(1, 'FlowRecord', 'Flow Record', 'Flow records as read', 1, 2, 1),
(2, 'SSHScanSrc', 'SSH Scan by Source', 'SSH connection attempts per source', 2, 1, 1),
(3, 'ICMPFloodSrc', 'ICMP Flood by Source', 'ICMP flows per source', 2, 1, 1);
-- The update stream never times out (STREAMTO -1): it stays active, so the UpdateTask that applies
-- the rule edits runs from the start.
INSERT INTO Stream (SID, NAME, SALIAS, DESP, CTGY, TYPE, STATUS, STREAMTO) VALUES
(4, 'RuleEdit', 'Rule Edits', 'Rule edits applied to the sessions', 1, 3, 1, -1);

INSERT INTO StreamParameter (ID, SID, NAME, PVALUE) VALUES
(1, 2, 'PROBLEM', 'SSH Scan'),
(2, 2, 'SEVERITY', 'Major'),
(3, 2, 'UPPERTHRESHOLD', '(CNT_FLOWS ge 3)'),
(4, 2, 'LOWERTHRESHOLD', '(CNT_FLOWS ge 2)'),
(5, 2, 'IGNOREGROUP', 'Scan'),
(6, 3, 'PROBLEM', 'ICMP Flood'),
(7, 3, 'SEVERITY', 'Critical'),
(8, 3, 'UPPERTHRESHOLD', '(CNT_FLOWS ge 3)'),
(9, 3, 'LOWERTHRESHOLD', '(CNT_FLOWS ge 2)'),
(10, 3, 'IGNOREGROUP', 'DoS');

-- Process records (category 1) and events (category 2); insert and dequeue events; rule edits
-- (the update stream RuleEdit of category 1). Records (INSERTMODE -2) leave their line as the process
-- task reads it: a dequeue workload on them would drain records not yet processed.
INSERT INTO WorkLoad (WID, NAME, TASK, MODE, MAXCOUNT, STRENGTH) VALUES
(1, 'ProcessLoad', 0, 0, 1, 1),
(2, 'InsertLoad', 1, 0, 1, 1),
(3, 'DequeueLoad', 2, 0, 1, 1),
(4, 'UpdateLoad', 3, 0, 1, 1);

INSERT INTO CtgyLoad (ID, WID, CTGY) VALUES
(1, 1, 1), (2, 1, 2), (3, 2, 2), (5, 3, 2), (6, 4, 1);

-- Rule 1: TCP to port 22; rule 2: ICMP; each raises an event per source address.
INSERT INTO NbaRule (RID, NAME, DESP, CTGY, STATUS, GROUPNAME, ISMULTIRULE, ISPARENTRULE) VALUES
(1, 'SSH connection attempts', 'TCP flows to port 22', 1, 1, 'Flow', false, false),
(2, 'ICMP traffic', 'ICMP flows', 1, 1, 'Flow', false, false);
SELECT setval(pg_get_serial_sequence('nbarule', 'rid'), (SELECT max(RID) FROM NbaRule));

INSERT INTO FieldPoint (RID, FIELD, POINTVALUE, FLAG) VALUES
(1, 14, '6', 0), (1, 13, '22', 0),
(2, 14, '1', 0);

INSERT INTO RuleMap (NBARULE, STATUS, CONTEXT, STREAM) VALUES
(1, 1, 1, 2),
(2, 1, 1, 3);

-- White list: SSH Scan events of source 10.0.0.66 are marked ignored (the name follows the client's
-- form). Discard flows: flows of the admin host 10.0.0.5 are not counted into SSH Scan events.
INSERT INTO Filter (FID, NAME, DESP, CTGY, STMID, ACTIONS, STATUS) VALUES
(1, 'IgnoreEvents: SSHScanSrc: FIELD: RESOURCE: PROBLEM: SSH Scan', 'Known scanner', 1, 2, NULL, 1),
(2, 'DiscardFlows: SSHScanSrc: FIELD: SIP', 'Admin host', 2, 2, NULL, 1);

INSERT INTO FilterFieldPoint (FID, FIELD, POINTVALUE, FLAG) VALUES
(1, 6, '10.0.0.66', 0), (1, 7, 'SSH Scan', 0),
(2, 10, '10.0.0.5', 0);

INSERT INTO System_Properties (PARAMETER, PARAMVALUE) VALUES ('LOCALE_VALUE', 'en');
