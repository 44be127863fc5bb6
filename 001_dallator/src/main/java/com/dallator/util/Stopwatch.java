package com.dallator.util;

/**
 * Generate a Stopwatch which is able to calculate elapsed time or system time.
 */

public class Stopwatch
{

  /**
   * -1 marks a stopwatch that was never started.
   */
  private long  startTime = -1;
  private long  stopTime  = -1;
  private boolean running = false;


  /**
   * starts the stopwatch
   */
  public void start()
  {
    // Restarting measures from now and discards the previous interval. Times are wall-clock
    // milliseconds.
    this.startTime = System.currentTimeMillis();
    this.running = true;
  }

  /**
   * stops the stopwatch
   */
  public void stop()
  {
    this.stopTime = System.currentTimeMillis();
    this.running = false;
  }

  /**
   * resets the stopwatch
   */
  public void reset()
  {
    this.startTime = -1;
    this.stopTime = -1;
    this.running = false;
  }

  /**
   * Returns the elapsed time in milliseconds, or 0 if the stopwatch was never started.
   */
  public long getElapsedTime()
  {
    // Never started, including when stop was called without start.
    if (startTime == -1)
    {
      return 0;
    }
    else if (running)
    {
      return System.currentTimeMillis() - startTime;
    }
    else
    {
      return stopTime - startTime;
    }
  }


  /**
   * This method returns a String formatted as hh:mm:ss from a seconds long value.<br>
   * Hours wrap around after 24.
   */
  public  String secondsToString(long seconds) {
    // calculate the seconds, minutes and hours
    int sec = (int)(seconds % 60);
    // Example: 3725 seconds gives 01:02:05. 90000 seconds gives 25 hours, which wraps to 01:00:00.
    int min = (int)((seconds / 60) % 60);
    int hr = (int)((seconds / 3600) % 24);

    // Create numeric strings, adding leading zeros for single-digit values.
    String ss = ((sec < 10) ? "0" : "") + sec;
    String ms = ((min < 10) ? "0" : "") + min;
    String hs = ((hr < 10) ? "0" : "") + hr;

    // Assemble them all into a string
    return hs + ':' + ms + ':' + ss;
  }


  /**
   * This method returns a String formatted as hh:mm:ss.mmm from a milliseconds long value.<br>
   * Hours wrap around after 24.
   */
  public  String millisecondsToString(long milliseconds)
  {
    // Get the milliseconds, seconds, and hours

    int m = (int)(milliseconds % 1000);

    // calculate the seconds, minutes and hours
    int sec = (int)((milliseconds / 1000) % 60);
    // Example: 3723004 milliseconds gives 01:02:03.004, with milliseconds padded to three digits.
    int min = (int)((milliseconds / 60000) % 60);
    int hr = (int)((milliseconds / 3600000) % 24);

    // Create numeric strings, adding leading zeros for 1 and 2

    // digit values.
    String ms = ((m < 10) ? "00" : (m < 100) ? "0" : "") + m;
    String ss = ((sec < 10) ? "0" : "") + sec;
    String mms = ((min < 10) ? "0" : "") + min;
    String hs = ((hr < 10) ? "0" : "") + hr;

    // Assemble them all into a string
    return hs + ':' + mms + ':' + ss + '.'+ ms;
  }
}
