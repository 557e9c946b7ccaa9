/*
 * Decides whether repeated occurrences should be dropped. incTicks records times in a ring buffer
 * sized by occurences, and isDrop reports true once that many ticks fall within the watch window.
 * It then starts a drop period, during which isDrop stays true and isClear stays false. A drop
 * period ends when dropspan has passed since its start, and this is checked lazily by whichever of
 * isDrop or isClear runs next. The static isdropekeys counts drop periods that have started and
 * not yet been seen to end.
 */
package com.adventnet.nba.engine;

public class GenLedger {
        
        /**
         * Sets where a drop period starts: FIXEDCYCLE dates it from the oldest tick of the burst,
         * and FIXEDDELAY from the moment isDrop detected it.
         */
        public static final int         FIXEDCYCLE=0, FIXEDDELAY=1;
        
        public static long              news=0;
        public static long              gcs=0;
        public static long              isdropekeys=0;

        private int                     occurences=0;
        private long                    watchwindow=0, dropspan=0;
        private int                     smode=FIXEDCYCLE;
        
        /**
         * Ring buffer allocated on the first tick and discarded when a drop starts. i counts ticks
         * since then and is wrapped by getI.
         */
        private long[]                    ticks=null;
        private int                     i=0;
        
        /**
         * -1 means no drop period is running.
         */
        private long                    dropon=-1;
        
        public GenLedger(int occurences, long watchwindow, long dropspan, int smode) {
                setOccurences(occurences);
                setWatchWindow(watchwindow);
                setDropSpan(dropspan);
                setSleepMode(smode);
                news++;
        }
        
        protected void finalize() {
                gcs++;
        }
        
        public long getDropSpan() {
                return dropspan;
        }
        
        public void setDropSpan(long dropspan) {
                this.dropspan=dropspan;
        }
        
        public int getOccurences() {
                return occurences;
        }
         
        public void setOccurences(int occurences) {
                this.occurences=occurences;
        }
         
        public long getWatchWindow() {
                return watchwindow;
        }
       
        public void setWatchWindow(long watchwindow) {
                this.watchwindow=watchwindow;
        }
       
        public int getSleepMode() {
                return smode;
        }
       
        public void setSleepMode(int smode) {
                this.smode=smode;
        }
        
        public int size() {
                return (ticks == null) ? 0:ticks.length;
        }
        
        /**
         * True only outside a drop period, and only when there are no ticks or the latest tick is
         * older than the watch window.
         */
        public synchronized boolean isClear() {
                if (isDropTO() == false) {
                        return false;
                }
                if (size() == 0 || 
                        (System.currentTimeMillis()-ticks[getLatest()]) > getWatchWindow()) {
                        return true;
                }
                return false;
        }
        
        public synchronized void incTicks() {
                // no occurrence count configured, nothing to track
                if (getLength() == 0) {
                        return;
                }
                if (ticks == null) {
                        ticks=new long[getLength()];
                }
                ticks[getI()]=System.currentTimeMillis();
                i++;
        }
        
        private int getLength() {
                return (getOccurences() <= 0) ? 0:getOccurences();   
        }
        
        /**
         * Slot for the next tick, which is also the oldest once the buffer is full. With 3 slots,
         * ticks 0 to 2 fill slots 0 to 2 and the fourth goes to 3 % 3 = 0. At i = 4 the oldest is
         * slot 1 and the latest is slot 0.
         */
        private int getI() {
                return (size() == 0) ? -1:((i < size()) ? i:(i % size()));
        }
        
        private int getOldest() {
                return getI();
        }
        
        private int getLatest() {
                return (getI() == 0) ? ticks.length-1:(getI()-1);
        }
                
        public synchronized boolean isDrop() {
                if (isDropTO() == false) {
                        return true;
                }
                if (size() == 0) {
                        return false;
                }
                if (getOccurences() <= 0) {
                        return false;
                }
                // Needs at least occurences ticks since the last reset, so the buffer holds a full
                // set before its oldest tick is compared.
                if (i < getOccurences()) {
                        return false;
                }
                long curtime=System.currentTimeMillis();
                if ((curtime-ticks[getOldest()]) > getWatchWindow()) {
                        return false;
                }
                if (getSleepMode() == FIXEDCYCLE) {
                        setDropOn(ticks[getOldest()]);
                }
                else if (getSleepMode() == FIXEDDELAY) {
                        setDropOn(curtime);
                }
                // Resetting the buffer makes the next burst start counting from zero.
                synchronized (this) {
                        ticks=null;
                        i=0;
                }
                
                // The counter is static and shared by all ledgers, so it is locked on the class,
                // not the instance.
                synchronized (GenLedger.class) {
                        isdropekeys++;
                }
                return true;
        }
        
        private boolean isDropTO() {
                if (getDropOn() == -1) {
                        return true;
                }
                // Expiry is noticed only here, so the counter falls only when isDrop or isClear is
                // called after the span ends.
                if ((System.currentTimeMillis()-getDropOn()) > getDropSpan()) {
                        setDropOn(-1);
                        synchronized (GenLedger.class) {
                                isdropekeys--;
                        }
                        return true;
                }
                return false;
        }
        
        public long getDropOn() {
                return dropon;
        }
        
        private void setDropOn(long dropon) {
                this.dropon=dropon;
        }
}
