package com.pelroria.im.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.Server;

import gateway.GatewayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Screens against the gateway replacement, started on a free port; accounts sign in through Server. */
public abstract class GatewayScreenTest {
    GatewayServer gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayServer.start(0);
        System.setProperty("pelroria.gateway", "http://127.0.0.1:" + gateway.getPort() + "/");
    }

    @After
    public void stopGateway() {
        Server.getInstance().stopServer(null);
        gateway.stop();
        System.clearProperty("pelroria.gateway");
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UserAccount[] signIn(String service, String... users) throws Exception {
        List<UserAccount> accts = new ArrayList<UserAccount>();
        for (String u : users) {
            accts.add(User.getInstance().getOrCreateUserIMAccountFromService(service, u));
            accts.get(accts.size() - 1).setPassword("pw");
        }
        Server.getInstance().loginAccounts(accts, Mode.MODE_AVAILABLE, "");
        for (UserAccount a : accts) {
            await(a.getKey() + " online", a::isOnline);
        }
        return accts.toArray(new UserAccount[0]);
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The next activity the app started, which must be of this type. */
    static Intent started(Class<?> type) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The texts of the TextViews with this id under view, in order. */
    static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<String>();
        if (view.getId() == id) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return out;
    }
}
