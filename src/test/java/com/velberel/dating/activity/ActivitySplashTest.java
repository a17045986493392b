package com.velberel.dating.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.velberel.dating.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest extends AppTestBase {

    private String route() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return component(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutLoginGoesToLogOrReg() {
        assertEquals(".activity.ActivityLogOrReg", route());
    }

    @Test
    public void unknownTokenClearsLoginAndGoesToLogOrReg() {
        sp.edit().putString("token", "gone").putString("secret", "gone").commit();
        assertEquals(".activity.ActivityLogOrReg", route());
        assertEquals("", sp.getString("token", ""));
    }

    @Test
    public void goodTokenWithoutPhotoGoesToMoreInfo() throws Exception {
        signIn(register("ann@example.com", "Ann", 2, "1995-04-02"));
        assertEquals(".activity.ActivityMoreInfo", route());
        assertEquals("Ann", sp.getString("nickname", ""));
    }
}
