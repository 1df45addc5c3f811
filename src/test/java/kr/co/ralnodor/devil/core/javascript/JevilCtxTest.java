/*
 * Runs scripts through JevilCtx against a JSONObject "data". Script changes are written into the
 * same nested JSONObject and JSONArray instances. Functions declared in one run stay callable in
 * later runs of the same context, while a new context does not know them. A call from another
 * thread runs later on the main looper, and a released context drops calls. Each run reports its
 * success to CodeComplete, which appends it to done in order.
 */
package kr.co.ralnodor.devil.core.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JevilCtxTest {

    @Test
    public void dataChangesInPlaceAndDeclarationsPersist() throws Exception {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Jevil.get('tok') yields "t1" below, the value written here to the "pref" preferences.
        JevilInstance.getCurrentInstance().setActivity(act);
        act.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("tok", "t1").commit();
        JevilCtx ctx = new JevilCtx(act);
        JSONObject inner = new JSONObject().put("a", 1);
        JSONArray arr = new JSONArray().put(1).put(2);
        JSONObject data = new JSONObject().put("o", inner).put("arr", arr).put("gone", "x");
        List<Object> done = new ArrayList<>();
        JevilCtx.CodeComplete cb = (ok, m) -> done.add(ok);

        // After this run a goes from 1 to 2, "b" is added, the array grows to 3, "gone" is
        // removed, n is 3 and tok is "t1".
        ctx.code(act, "function inc(x){ return x + 1; } data.o.a = inc(data.o.a); data.o.b = 'new';"
                + " data.arr.push(3); delete data.gone; data.n = 3; data.tok = Jevil.get('tok');", data, null, cb);
        // Nested objects held elsewhere (list cells) are the same instances, changed in place.
        assertSame(inner, data.opt("o"));
        assertSame(arr, data.opt("arr"));
        assertEquals(2, inner.opt("a"));
        assertEquals("new", inner.opt("b"));
        assertEquals(3, arr.length());
        assertFalse(data.has("gone"));
        assertEquals(3, data.opt("n"));
        assertEquals("t1", data.opt("tok"));

        // Functions survive between runs; empty code and the text "null" are harmless.
        ctx.code(act, "data.n = inc(data.n)", data, null, cb);
        ctx.code(act, "", data, null, cb);
        ctx.code(act, "null", data, null, cb);
        assertEquals(4, data.opt("n"));
        // A new context (tab()) starts empty.
        new JevilCtx(act).code(act, "inc(1)", data, null, cb);
        assertEquals(List.of(true, true, true, true, false), done);

        // A call from another thread runs later on the main thread.
        Thread t = new Thread(() -> ctx.code(act, "data.n = 10", data, null,
                (ok, m) -> done.add(Looper.myLooper() == Looper.getMainLooper())));
        t.start();
        t.join();
        assertEquals(4, data.opt("n"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, data.opt("n"));
        assertEquals(true, done.get(5));

        // A released context drops calls without completing them.
        ctx.release();
        ctx.code(act, "data.n = 100", data, null, cb);
        assertEquals(10, data.opt("n"));
        assertEquals(6, done.size());
    }
}
