package kr.co.ralnodor.devil;

import static kr.co.ralnodor.devil.MappingSyntaxInterpreter.ifexpression;
import static kr.co.ralnodor.devil.MappingSyntaxInterpreter.interpret;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Only the static interpret, ifexpression and getJsonWithPath calls are used here. No view is
 * built.
 */
@RunWith(RobolectricTestRunner.class)
public class MappingSyntaxInterpreterTest {

    private static JSONObject data() throws Exception {
        // The data is written with org.json's lenient syntax (unquoted keys, single quotes). The
        // second pick carries WC_SELECTED, WC_INDEX is 3, and money is text containing a comma.
        return new JSONObject("{user:{name:'Kim',tags:['a','b']}, list:[{price:1234567}], n:7, money:'1,200',"
                + " q:'a b&c', picks:[{}, {WC_SELECTED:true}, {}], WC_INDEX:3}");
    }

    @Test
    public void readsPathsLiteralsAndConcatenation() throws Exception {
        JSONObject data = data();
        // a path walks objects and array indexes; non-string values come back as text
        assertEquals("1234567", interpret("list>0>price", data));
        // "x" is not an index, so the walk into the tags array gives null.
        assertNull(MappingSyntaxInterpreter.getJsonWithPath(data, "user>tags>x"));
        // quoted text, digits and true/false are literals, not paths
        assertEquals("a>b", interpret("'a>b'", data));
        assertEquals("42", interpret("42", data));
        assertEquals("true", interpret("true", data));
        // '/' joins literals, paths and functions with '+'; '%' only follows an all-digit result
        assertEquals("#7", interpret("/'#'+n", data));
        assertEquals("7%", interpret("/n+'%'", data));
        // Example: "#" + 7 gives "#7", which is not all digits, so the trailing '%' is dropped.
        assertEquals("#7", interpret("/'#'+n+'%'", data));
        assertEquals("no.3", interpret("/'no.'+this_index()", data));
        // a missing path is null on its own and adds nothing to a concatenation; an empty
        // expression is null and an empty condition is false
        assertNull(interpret("user>age", data));
        assertEquals("age:", interpret("/'age:'+user>age", data));
        assertNull(interpret("", data));
        assertFalse(ifexpression("", data));
    }

    @Test
    public void appliesFunctions() throws Exception {
        JSONObject data = data();
        // Example: 1234567 becomes "1,234,567".
        assertEquals("1,234,567", interpret("comma(list>0>price)", data));
        assertEquals("2", interpret("len(user>tags)", data));
        assertEquals("0", interpret("len(user>none)", data));
        assertEquals("Pim", interpret("replace(user>name,'K','P')", data));
        // 1-based index of the item marked WC_SELECTED
        assertEquals("2", interpret("selected_index(picks)", data));
        assertEquals("3", interpret("this_index()", data));
        // This is form encoding: the space becomes '+' and '&' becomes "%26".
        assertEquals("a+b%26c", interpret("enc(q)", data));
        // comma of a missing path is null, and adds nothing to a concatenation
        assertNull(interpret("comma(user>age)", data));
        assertEquals("W", interpret("/'W'+comma(user>age)", data));
    }

    @Test
    public void evaluatesComparisons() throws Exception {
        JSONObject data = data();
        assertTrue(ifexpression("user>name=='Kim'", data));
        assertFalse(ifexpression("user>name!='Kim'", data));
        // a missing left side is never equal
        assertFalse(ifexpression("user>age=='x'", data));
        assertTrue(ifexpression("user>age!='x'", data));
        assertTrue(ifexpression("empty(user>age)", data));
        assertFalse(ifexpression("empty(user>tags)", data));
        assertTrue(ifexpression("number(n)", data));
        assertFalse(ifexpression("number(user>name)", data));
        // numeric tests: a missing value is 0 and commas are dropped
        assertTrue(ifexpression("EQ(user>age,0)", data));
        // "1,200" is read as 1200, which is less than 1300.
        assertTrue(ifexpression("LT(money,1300)", data));
        assertFalse(ifexpression("NE(n,7)", data));
        assertTrue(ifexpression("GT(n,6)", data));
        assertTrue(ifexpression("LE(n,7)", data));
        assertFalse(ifexpression("GE(n,8)", data));
    }

    @Test
    public void combinesConditionsLeftToRight() throws Exception {
        JSONObject data = data();
        assertTrue(ifexpression("n==7 && user>name=='Kim'", data));
        assertFalse(ifexpression("n==7 && user>name=='Lee'", data));
        assertTrue(ifexpression("n==8 || user>name=='Kim'", data));
        assertFalse(ifexpression("n==8 || n==9", data));
        // && binds tighter than ||, so a false && part does not end the evaluation
        assertTrue(ifexpression("n==8 && n==7 || n==7", data));
        // parenthesized groups are evaluated as one part
        assertTrue(ifexpression("(n==7) && (user>name=='Kim')", data));
        assertTrue(ifexpression("(n==8 || n==7) && (user>name=='Kim')", data));
        // (n==7) is true, but (n==8 || n==9) is false, so the && is false.
        assertFalse(ifexpression("(n==7) && (n==8 || n==9)", data));
        assertTrue(ifexpression("n==8 || (n==9 || n==7)", data));
        // a leading '!' negates the unit
        assertFalse(ifexpression("!empty(user>age)", data));
        // n is 7: n==8 is false, so the negation is true. n!=8 is true, so the negation is false.
        assertTrue(ifexpression("!n==8", data));
        assertFalse(ifexpression("!n!=8", data));
    }
}
