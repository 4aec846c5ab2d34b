package es.melmeria.asistente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import es.melmeria.asistente.widgets.WidgetDataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensTheWebAppAtTheRequestedPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("page", "trabajo")).setup();
        ShadowWebView shadow = shadowOf(Host.web(controller.get()));
        assertEquals(WidgetDataLoader.APP_URL + "#trabajo", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof MainActivity.Bridge);
        controller.newIntent(new Intent().putExtra("page", "compra"));
        assertEquals(WidgetDataLoader.APP_URL + "#compra", shadow.getLastLoadedUrl());
    }
}
