package com.adventnet.nba.engine;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the rule edits (RuleEditDetails) made while the engine runs. Whoever edits a rule adds
 * the details to the queue getCriteria() gives; UpdateTask drains the queue into each session.
 */
public class NbaEventNotifier
{
    private static NbaEventNotifier notifierOne = null;

    static
    {
        notifierOne = new NbaEventNotifier();
    }

    private Queue criteria = new ConcurrentLinkedQueue();

    private NbaEventNotifier() {}

    public static NbaEventNotifier getInstance()
    {
        return notifierOne;
    }

    /**
     * Returns the queue of pending RuleEditDetails itself, not a copy.
     */
    public Queue getCriteria()
    {
        return criteria;
    }
}
