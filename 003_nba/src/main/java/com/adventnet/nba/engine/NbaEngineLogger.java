package com.adventnet.nba.engine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Appends text (the agent's XML dumps) to the engine log file under server.home, the folder
 * the catalogs' toTestLog() files are written to.
 */
public class NbaEngineLogger
{
    private static NbaEngineLogger loggerOne = null;

    static
    {
        loggerOne = new NbaEngineLogger();
    }

    private NbaEngineLogger() {}

    public static NbaEngineLogger getInstance()
    {
        return loggerOne;
    }

    /**
     * Empty content is not written. Errors are printed and dropped.
     */
    public synchronized void write(String content)
    {
        if(content == null || content.trim().equals("")) return;
        try
        {
            File f = new File(System.getProperty("server.home")+File.separator+"NBA"+File.separator+"logs"+File.separator+"NbaEngine_Log.xml");
            BufferedWriter bwriter = new BufferedWriter(new FileWriter(f,true));
            try
            {
                bwriter.write(content+"\r\n");
                bwriter.flush();
            }
            finally
            {
                bwriter.close();
            }
        }
        catch(Exception ioex)
        {
            ioex.printStackTrace();
        }
    }
}
