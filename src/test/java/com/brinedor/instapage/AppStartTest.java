/*
 * Checks that a freshly started MainActivity shows the Follow, Hot and My tabs and, once the
 * server answers, lists in its hot list a public page that another user published beforehand.
 */
package com.brinedor.instapage;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class AppStartTest extends AppTestBase {
    @Test
    public void startShowsTabsAndHotListsPublishedPage() throws Exception {
        JSONObject ann = serverUser("Ann");
        publish(ann, "Beach day", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("Hot list shows the page", () -> texts(main.getWindow().getDecorView()).contains("Beach day"));
        List<String> texts = texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Follow", "Hot", "My")));
    }
}
