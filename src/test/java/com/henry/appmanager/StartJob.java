package com.henry.appmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric with the adbd and update
 * stand-ins running, calls the bridge job -Djob with -Darg and prints the callback posted to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJob extends AppRun {
  @Test public void run() throws Exception {
    Process adbd = stub(5555, "python3", "stubs/adbd/adbd.py", "5555");
    Process update = stub(8765, "python3", "stubs/update/server.py", "8765");
    try {
      String job = System.getProperty("job", "a11ystate");
      System.out.println("onBridge(" + job + ") <- " + call(job, System.getProperty("arg", "")));
    } finally { adbd.destroy(); update.destroy(); }
  }
}
