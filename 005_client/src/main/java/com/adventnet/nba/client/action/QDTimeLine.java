package com.adventnet.nba.client.action;

/*------------------------------------------------------------------------
 This class serves as the DTO of one time slot of a time line: the
 start of the slot and the events, resources and problems counted in it.
------------------------------------------------------------------------*/

public class QDTimeLine
{
    private Long timeslot = null;
    private long events = 0;
    private long resources = 0;
    private long problems = 0;

    public QDTimeLine(Long timeslot)
    {
        this.timeslot = timeslot;
    }

    public Long getTimeslot()
    {
        return timeslot;
    }

    public long getEvents()
    {
        return events;
    }

    public void setEvents(long events)
    {
        this.events = events;
    }

    public long getResources()
    {
        return resources;
    }

    public void setResources(long resources)
    {
        this.resources = resources;
    }

    public long getProblems()
    {
        return problems;
    }

    public void setProblems(long problems)
    {
        this.problems = problems;
    }

}
