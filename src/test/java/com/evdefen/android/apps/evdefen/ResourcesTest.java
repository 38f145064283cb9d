/*
 * Checks by reflection that every public static int in the nested classes of R, and of the app's
 * own Resources class, equals the id Android's resource lookup returns for the same name and type
 * in the app's package. A mismatch fails with a "type/name" message such as
 * "string/about_details".
 */
package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every committed R constant, and every fixed id in Resources, names the resource of that name. */
public class ResourcesTest extends AppTest {
    @Test
    public void everyConstantResolvesToItsNamedResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String pkg = "com.evdefen.android.apps.jira.lite";
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                // getIdentifier returns 0 when no resource of that name exists, so a constant
                // without a matching resource fails here instead of being skipped; getInt(null)
                // reads the field as static, so a non-static or non-int field makes the test
                // throw.
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null),
                        resources.getIdentifier(field.getName(), type.getSimpleName(), pkg));
            }
        }
        for (Class<?> type : com.evdefen.android.apps.evdefen.Resources.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null),
                        resources.getIdentifier(field.getName(), type.getSimpleName(), pkg));
            }
        }
    }
}
