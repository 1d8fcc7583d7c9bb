package br.com.nortenex.caemarcm;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Before
    public void setUp() throws Exception {
        AppRun.coldStart();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void startsThroughTheSplashToTheHomeScreen() throws Exception {
        MainActivity main = AppRun.launch();
        AppRun.link(main, "04512378979", "1020305");
        NavigationView nav = main.findViewById(R.id.main_nav_view);
        assertEquals("MARIA DE FATIMA SOUSA", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_txv_nome)).getText().toString());
    }
}
