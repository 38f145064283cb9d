package com.evdefen.android.apps.evdefen;

import com.evdefen.android.apps.evdefen.activity.LoginActivity;
import com.evdefen.android.apps.evdefen.service.SyncService;
import com.evdefen.android.apps.evdefen.storage.SqliteStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;

/** Base of the app's tests: each starts as a fresh install, since the app keeps state in statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void freshInstall() throws Exception {
        ((SqliteStorage) EvdefenApp.sStorage).mDatabase.close();
        set(SqliteStorage.class, "_sSingleton", null);
        EvdefenApp.sStorage = SqliteStorage.getInstance(RuntimeEnvironment.getApplication().getFilesDir());
        set(Updater.class, "_mClient", null);
        set(StringUtils.class, "sTimeZone", null);
        ((Set<?>) get(com.evdefen.android.apps.evdefen.connect.SoapConnect.class, "mUnsupported")).clear();
        LoginActivity.RUN_ONCE = false;
        SyncService.RUNNING = false;
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
