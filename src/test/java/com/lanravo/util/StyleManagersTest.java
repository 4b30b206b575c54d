package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.lanravo.TestStatics;
import com.lanravo.model.SettingCell;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyleManagersTest {

    @Test
    public void themeImagesResolveToDrawablesUrlsOrPathsOnTheCustomThemeBase() throws ReflectiveOperationException {
        TestStatics.reset();
        Context context = RuntimeEnvironment.getApplication();
        // The default theme names the app's own background drawable.
        java.lang.reflect.Field theme = ThemeStyleManager.class.getDeclaredField("sTheme");
        theme.setAccessible(true);
        theme.set(null, null);
        assertTrue(LanravoStyleManager.getBackground(context) instanceof Drawable);

        LanravoPreferences.instance(context).updateSettings(new Gson().fromJson(
                "[{key:'theme.custom.url',value:'http://127.0.0.1:8080/theme'}]", SettingCell[].class));
        ThemeStyleManager.setThemeJson("{colors:{viewPrimaryColor:'#102030'},images:{"
                + "background:'bg.png', background_AndroidPhone_portrait:'bg_phone.png', coin:'https://cdn.test/c.png'}}");
        assertEquals("http://127.0.0.1:8080/theme/bg_phone.png", LanravoStyleManager.getBackground(context).toString());
        assertEquals("http://127.0.0.1:8080/theme/bg.png", LanravoStyleManager.getImageUri("background", context, false).toString());
        assertEquals("https://cdn.test/c.png", LanravoStyleManager.getImageUri("coin", context, true).toString());

        int half = LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(), 0.5);
        assertEquals(Color.argb(128, 0x10, 0x20, 0x30), half);
        assertNotEquals(ThemeStyleManager.getBtnGradientTwo(), ThemeStyleManager.getBtnGradientTwo());
    }
}
