package com.app.rtt.settings.adaptive;
import com.app.realtimetracker.App_Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.concurrent.FutureTask;
@RunWith(RobolectricTestRunner.class)
public class AdaTmpRaceTest {
    @Test public void race() throws Exception {
        AdaptiveDao dao = App_Application.getInstance().getAdaptiveDatabase().adaptiveDao();
        FutureTask<Integer> c = new FutureTask<>(() -> dao.getAll().size());
        new Thread(c).start();
        System.out.println("ADA_RACE first count " + c.get());
    }
}
