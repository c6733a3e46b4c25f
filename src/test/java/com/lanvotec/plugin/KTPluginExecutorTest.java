/*
 * Registers a test plugin with PluginCenter once for the whole class, then calls
 * KTPluginExecutor.execute and checks two things: its return value and what it reports to a
 * recording callback. The success case expects both the action method's return value and the value
 * it passes to the callback. The failure cases expect a null return and an error code delivered
 * through the callback.
 */
package com.lanvotec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Plugin actions found and not found through PluginCenter and KTPluginExecutor. */
@RunWith(RobolectricTestRunner.class)
public class KTPluginExecutorTest {

    /** A plugin as a host ships one: found by class name, actions by reflection. */
    public static class EchoPlugin extends KTPlugin {
        public void onCreate(Context context) {}
        public String getName(Context context) { return "echo"; }
        public String localizedName(Context context) { return "Echo"; }
        public String getCategory(Context context) { return "sns"; }
        public String getVersion(Context context) { return "1"; }
        public int getPriority(Context context) { return 0; }
        public Object property(Context context, String name) { return null; }
        public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) { return null; }

        /**
         * Runs as the "say" action. It reports params' "text" through the callback and also
         * returns a string, so both paths can be checked: with {text=hi} it reports "hi" and
         * returns "said hi".
         */
        public Object say(Context context, HashMap params, KTPluginExecutor.Callback callback) {
            callback.onExecutionSuccess(params.get("text"));
            return "said " + params.get("text");
        }
    }

    /**
     * Holds what the executor hands back. The tests read these fields right after execute returns,
     * so they expect the callback to have been called before then.
     */
    private static class Recorder extends KTPluginExecutor.CallbackAdapter {
        Object result;
        KTPluginError error;
        public void onExecutionSuccess(Object result) { this.result = result; }
        public void onExecutionFailure(KTPluginError error) { this.error = error; }
    }

    @BeforeClass
    public static void registerPlugins() {
        // The names are given in slash form. The list also holds a name with no class behind it,
        // and "echo" is still expected to be found past that entry.
        PluginCenter.setPluginClassNames(new ArrayList<>(Arrays.asList(
                EchoPlugin.class.getName().replace('.', '/'), "com.example.Missing")));
    }

    @Test
    public void actionIsFoundByPluginNameOrCategory() {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", "hi");
        Recorder byName = new Recorder();
        assertEquals("said hi", KTPluginExecutor.execute(context, "echo", "say", params, byName));
        assertEquals("hi", byName.result);
        Recorder byCategory = new Recorder();
        // "SNS" is expected to match the plugin's lower-case "sns" category.
        KTPluginExecutor.execute(context, "SNS", "say", params, byCategory);
        assertEquals("hi", byCategory.result);
    }

    @Test
    public void missingPluginActionOrNameFails() {
        Context context = RuntimeEnvironment.getApplication();
        Recorder noPlugin = new Recorder();
        assertNull(KTPluginExecutor.execute(context, "Missing", "say", new HashMap(), noPlugin));
        assertEquals(KTPluginError.CODE_PLUGIN_NOT_FOUND, noPlugin.error.code);
        Recorder noAction = new Recorder();
        assertNull(KTPluginExecutor.execute(context, "echo", "shout", new HashMap(), noAction));
        assertEquals(KTPluginError.CODE_ACTION_NOT_FOUND, noAction.error.code);
        Recorder noName = new Recorder();
        // An empty plugin name with null params is expected to fail as missing required parameters
        // rather than as a plugin that was not found.
        KTPluginExecutor.execute(context, "", "say", null, noName);
        assertEquals(KTPluginError.CODE_REQUIRED_PARAMS_MISSED, noName.error.code);
    }
}
