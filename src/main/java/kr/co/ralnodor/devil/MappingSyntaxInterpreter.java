/*
 * Evaluates condition strings and resolves value expressions against a JSONObject, using static
 * methods that keep no state. ifexpression passes the string to ifexpressionRecur, which uses
 * devideSyntax to cut it at top-level && and ||, then recurses into each part. A part that cannot
 * be cut further goes to ifexpressionUnit for one comparison or test. Every operand is resolved by
 * interpret, which returns a literal, joins pieces, calls getfunctionValue, or walks a
 * '>'-separated path through getJsonWithPath. interpret can also be called directly to turn an
 * expression into a String.
 */
package kr.co.ralnodor.devil;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MappingSyntaxInterpreter {

    /**
     * Path segments are separated by '>': for {"a":[{"b":5}]}, "a>0>b" becomes ["a","0","b"] and
     * yields the Integer 5.
     */
    public static Object getJsonWithPath(Object data, String expression) {
        String[] split = expression.split(">");
        return getJsonFromString(data, split, 0);
    }

    /**
     * Consumes one segment per call, starting at index i. On an object the segment is a key; on an
     * array it must be all digits and is used as an index. Whatever remains after the last segment
     * is returned as is. A missing key, an index out of range, a non-digit segment on an array, or
     * a plain value reached before the path ends all give null.
     */
    public static Object getJsonFromString(Object data, String[] pathArr, int i) {
        if (data == null) return null;
        if (pathArr.length <= i) return data;

        if (data instanceof JSONObject) {
            return getJsonFromString(((JSONObject) data).opt(pathArr[i]), pathArr, i + 1);
        } else if (data instanceof JSONArray) {
            if (pathArr[i].matches("^[0-9]*$")) {
                return getJsonFromString(((JSONArray) data).opt(Integer.parseInt(pathArr[i])), pathArr, i + 1);
            }
        }
        return null;
    }

    /**
     * 매핑구문, 또는 IF구문 해석. 조건문을 분리하는 역할.
     */
    public static String[] devideSyntax(String syntax) {
        // Ten part slots are reserved, and the result is cut down at the end to the number
        // actually filled.
        String[] syntaxArr = new String[10];
        if (syntax != null) syntax = syntax.trim();

        int syntaxArrCount = 0;

        int bracketPreStipCount = 0;
        // Strips up to 10 layers of outer parentheses, each only while its ')' is the last char, so
        // "(a) && (b)" keeps both groups.
        while (syntax.startsWith("(") && closingBracket(syntax) == syntax.length() - 1 && bracketPreStipCount < 10) {
            syntax = syntax.substring(1, syntax.lastIndexOf(")")).trim();
            bracketPreStipCount++;
        }

        char[] syntaxCharArr = syntax.toCharArray();
        int bracket = 0;
        int startIdx = 0;
        char backChar = 0;
        // Splitting happens only at bracket depth 0, at the first character of each && or ||. The
        // operator stays at the head of the following part, which is how ifexpressionRecur tells
        // && from ||. For "a==1 && b==2 || c==3" the parts are "a==1", "&& b==2" and "|| c==3".
        for (int i = 0; i < syntaxCharArr.length; i++) {
            switch (syntaxCharArr[i]) {
                case '(':
                    bracket++;
                    break;
                case ')':
                    bracket--;
                    break;
                case '&':
                    // Checking the previous character stops the second '&' of a pair from cutting
                    // again. Empty text before an operator, as with a leading operator, is not
                    // stored.
                    if (bracket == 0 && backChar != '&') {
                        String temp = syntax.substring(startIdx, i).trim();
                        if (!WildCardUtil.isEmpty(temp)) syntaxArr[syntaxArrCount++] = temp;
                        startIdx = i;
                    }
                    break;
                case '|':
                    if (bracket == 0 && backChar != '|') {
                        String temp = syntax.substring(startIdx, i).trim();
                        if (!WildCardUtil.isEmpty(temp)) syntaxArr[syntaxArrCount++] = temp;
                        startIdx = i;
                    }
                    break;
            }
            backChar = syntaxCharArr[i];
        }
        // The text after the last operator is always stored, so a string with no top-level
        // operator comes back as a single part.
        syntaxArr[syntaxArrCount++] = syntax.substring(startIdx, syntaxCharArr.length).trim();

        String[] newSyntaxArr = new String[syntaxArrCount];
        for (int i = 0; i < newSyntaxArr.length; i++) {
            newSyntaxArr[i] = syntaxArr[i];
        }

        return newSyntaxArr;
    }

    /** Index of the ')' that closes the first '(', or -1 when it is never closed. */
    private static int closingBracket(String syntax) {
        int bracket = 0;
        for (int i = 0; i < syntax.length(); i++) {
            if (syntax.charAt(i) == '(') bracket++;
            else if (syntax.charAt(i) == ')' && --bracket == 0) return i;
        }
        return -1;
    }

    /**
     * string 구문에 대한 판별
     */
    public static boolean ifexpression(String ifexpression, JSONObject data) {
        return ifexpressionRecur(ifexpression, data, false);
    }

    public static boolean ifexpression(String ifexpression, JSONObject data, boolean ifNullReturn) {
        return ifexpressionRecur(ifexpression, data, ifNullReturn);
    }

    /**
     * Evaluates parts from left to right, && binding tighter than ||: a false value skips the &&
     * parts after it, and a true one before || ends the evaluation. Each part, with its operator
     * cut off, is evaluated again here, so a parenthesized group works as one part.
     */
    protected static boolean ifexpressionRecur(String ifexpression, JSONObject data, boolean ifNullReturn) {
        boolean boolret = true;
        String[] syntaxArr = devideSyntax(ifexpression);
        // A single part has nothing left to split and is tested directly. Otherwise the first part
        // is evaluated recursively and each later part is combined through its leading operator.
        if (syntaxArr == null || syntaxArr.length != 1) {
            for (int i = 0; syntaxArr != null && i < syntaxArr.length; i++) {
                String compareStatement = syntaxArr[i];
                if (i > 0) {
                    if (compareStatement.startsWith("&&")) {
                        if (!boolret) continue;

                        if (boolret) {
                            // Removing the two operator characters and recursing lets "&& (b==2 ||
                            // c==3)" be evaluated as its own grouped expression.
                            boolret = ifexpressionRecur(compareStatement.substring(2).trim(), data, ifNullReturn);
                            if (!boolret) continue;
                        }
                        boolret = true;
                    } else if (compareStatement.startsWith("||")) {
                        // For "a || b && c" with a true, true is returned without reading b or c;
                        // with a false, the result is b && c.
                        if (boolret) return boolret;

                        if (!boolret) {
                            boolret = ifexpressionRecur(compareStatement.substring(2).trim(), data, ifNullReturn);
                            if (!boolret) continue;
                        }
                        boolret = true;
                    }
                } else {
                    boolret = ifexpressionRecur(compareStatement, data, ifNullReturn);
                }
            }
        } else {
            boolret = ifexpressionUnit(syntaxArr[0], data, ifNullReturn);
        }
        return boolret;
    }

    /**
     * String 단위에 대한 판별. 비교, empty, number 등의 조건을 평가한다.
     */
    public static boolean ifexpressionUnit(String ifexpression, JSONObject data, boolean ifNullReturn) {
        // Starts false, so text that matches none of the forms below yields false, or true when
        // negated.
        boolean boolret = false;
        boolean ifNot = false;

        if (!WildCardUtil.isEmpty(ifexpression)) {
            if (ifexpression.startsWith("!")) {
                // Only the leading '!' is removed, so a negated "a!=b" stays a "!=" test.
                ifexpression = ifexpression.substring(1);
                ifNot = true;
            }

            // != is looked for before ==. Like ==, it splits at its first occurrence, and both
            // sides go through interpret, which trims them.
            int sameMarkIdx = ifexpression.indexOf("!=");
            if (sameMarkIdx >= 0) {
                String source1 = ifexpression.substring(0, sameMarkIdx);
                String source2 = ifexpression.substring(sameMarkIdx + 2, ifexpression.length());

                String interpretedSource1 = interpret(source1, data);
                String interpretedSource2 = interpret(source2, data);
                // A left side that resolves to null counts as unequal to anything, so != is true
                // here and == below is false; a null right side simply compares unequal. For
                // {"s":"on"}, "s=='on'" compares "on" with "on" and is true.
                if (interpretedSource1 == null) {
                    boolret = true;
                } else {
                    boolret = !interpretedSource1.equals(interpretedSource2);
                }
            } else {
                sameMarkIdx = ifexpression.indexOf("==");
                if (sameMarkIdx >= 0) {
                    String source1 = ifexpression.substring(0, sameMarkIdx);
                    String source2 = ifexpression.substring(sameMarkIdx + 2, ifexpression.length());

                    String interpretedSource1 = interpret(source1, data);
                    String interpretedSource2 = interpret(source2, data);
                    if (interpretedSource1 == null) {
                        boolret = false;
                    } else {
                        boolret = interpretedSource1.equals(interpretedSource2);
                    }
                } else {
                    // The remaining forms are told apart only by their leading word; getArgument
                    // supplies the text inside their outer parentheses.
                    if (ifexpression.startsWith("empty")) {
                        String source = getArgument(ifexpression);
                        String interpretedValue = interpret(source, data);
                        // A missing value, an empty string, or an empty object or array (whose
                        // text forms are "{}" and "[]") all count as empty.
                        if (interpretedValue == null || interpretedValue.equals("") || interpretedValue.equals("{}") || interpretedValue.equals("[]"))
                            boolret = true;
                    } else if (ifexpression.startsWith("number")) {
                        String source = getArgument(ifexpression);
                        String interpretedValue = interpret(source, data);
                        // Only unsigned digit strings pass, so "-1" and "1.5" fail, while a
                        // missing value passes.
                        if (interpretedValue == null || interpretedValue.matches("[0-9]+"))
                            boolret = true;
                    } else if (ifexpression.startsWith("EQ")) {
                        // EQ, NE, LT, GT, LE and GE share one shape, NAME(path,number). The
                        // argument is split at commas, so the path cannot contain one; the first
                        // item is resolved and the second is parsed as the float to compare
                        // against.
                        String source = getArgument(ifexpression);
                        String[] sourceArr = source.split(",");
                        String interpretedValueStr = interpret(sourceArr[0], data);
                        float interpretedValue;
                        // A missing or empty value counts as 0, and commas are removed before
                        // parsing. For {"t":"1,500"}, GT(t,1000) compares 1500 > 1000 and is true.
                        // A value or threshold that is not a number throws NumberFormatException.
                        if (interpretedValueStr == null || interpretedValueStr.equals("")) {
                            interpretedValue = 0;
                        } else {
                            interpretedValue = Float.parseFloat(interpretedValueStr.replaceAll(",", ""));
                        }

                        if (interpretedValue == Float.parseFloat(sourceArr[1]))
                            boolret = true;
                    } else if (ifexpression.startsWith("NE")) {
                        String source = getArgument(ifexpression);
                        String[] sourceArr = source.split(",");
                        String interpretedValueStr = interpret(sourceArr[0], data);
                        float interpretedValue;
                        if (interpretedValueStr == null || interpretedValueStr.equals("")) {
                            interpretedValue = 0;
                        } else {
                            interpretedValue = Float.parseFloat(interpretedValueStr.replaceAll(",", ""));
                        }

                        if (interpretedValue != Float.parseFloat(sourceArr[1]))
                            boolret = true;
                    } else if (ifexpression.startsWith("LT")) {
                        String source = getArgument(ifexpression);
                        String[] sourceArr = source.split(",");
                        String interpretedValueStr = interpret(sourceArr[0], data);
                        float interpretedValue;
                        if (interpretedValueStr == null || interpretedValueStr.equals("")) {
                            interpretedValue = 0;
                        } else {
                            interpretedValue = Float.parseFloat(interpretedValueStr.replaceAll(",", ""));
                        }

                        if (interpretedValue < Float.parseFloat(sourceArr[1]))
                            boolret = true;
                    } else if (ifexpression.startsWith("GT")) {
                        String source = getArgument(ifexpression);
                        String[] sourceArr = source.split(",");
                        String interpretedValueStr = interpret(sourceArr[0], data);
                        float interpretedValue;
                        if (interpretedValueStr == null || interpretedValueStr.equals("")) {
                            interpretedValue = 0;
                        } else {
                            interpretedValue = Float.parseFloat(interpretedValueStr.replaceAll(",", ""));
                        }

                        if (interpretedValue > Float.parseFloat(sourceArr[1]))
                            boolret = true;
                    } else if (ifexpression.startsWith("LE")) {
                        String source = getArgument(ifexpression);
                        String[] sourceArr = source.split(",");
                        String interpretedValueStr = interpret(sourceArr[0], data);
                        float interpretedValue;
                        if (interpretedValueStr == null || interpretedValueStr.equals("")) {
                            interpretedValue = 0;
                        } else {
                            interpretedValue = Float.parseFloat(interpretedValueStr.replaceAll(",", ""));
                        }

                        if (interpretedValue <= Float.parseFloat(sourceArr[1]))
                            boolret = true;
                    } else if (ifexpression.startsWith("GE")) {
                        String source = getArgument(ifexpression);
                        String[] sourceArr = source.split(",");
                        String interpretedValueStr = interpret(sourceArr[0], data);
                        float interpretedValue;
                        if (interpretedValueStr == null || interpretedValueStr.equals("")) {
                            interpretedValue = 0;
                        } else {
                            interpretedValue = Float.parseFloat(interpretedValueStr.replaceAll(",", ""));
                        }

                        if (interpretedValue >= Float.parseFloat(sourceArr[1]))
                            boolret = true;
                    }
                }
            }
        }

        // Negation is applied last, to whichever form was evaluated, so "!empty(x)" is true when x
        // holds data.
        if (ifNot) boolret = !boolret;
        return boolret;
    }

    /**
     * Returns the text between the first '(' and the last ')': "EQ(a,3)" gives "a,3", and any
     * nested parentheses stay in the result.
     */
    public static String getArgument(String func) {
        int start = func.indexOf("(") + 1;
        int end = func.lastIndexOf(")");

        return func.substring(start, end);
    }

    /**
     * 리터럴, '/' 연결 구문, 함수, JSON 경로를 해석하여 값을 반환
     */
    public static String interpret(String source, JSONObject data) {
        // Stays null when a path or function resolves to nothing; ifexpressionUnit treats that
        // null as a missing value.
        String interpreted = null;
        Object tempObj;
        source = source.trim();
        // The checks run in this order: boolean words, a fully quoted literal, a '/'-joined
        // expression, a pure digit string, a function call, then a path. A digit-only source is
        // therefore returned as the number itself and never looked up as a key.
        if ("true".equals(source) || "false".equals(source)) {
            interpreted = source;
        } else if (source.startsWith("'") && source.endsWith("'")) {
            // Every apostrophe is removed, so 'on' gives on, and a literal cannot contain an
            // apostrophe of its own.
            interpreted = source.replaceAll("'", "");
        } else if (source.startsWith("/")) {
            // With the leading '/' dropped, the rest is split at every '+' and each piece is
            // appended. For {"n":"A","c":3}, "/n + ' has ' + c" gives "A has 3". A literal piece
            // therefore cannot contain '+'.
            source = source.replaceFirst("/", "");
            interpreted = "";
            String[] arr = source.split("\\+");
            for (int i = 0; i < arr.length; i++) {
                arr[i] = arr[i].trim();
                if (arr[i].startsWith("'")) {
                    String temp = arr[i].replaceAll("'", "");
                    // A quoted '%' is added only while the text so far is all digits or still
                    // empty, so "/c + '%'" gives "3%", while a non-numeric prefix drops the sign.
                    if (temp.equals("%")) {
                        if (interpreted.matches("^[0-9]*$")) {
                            interpreted += temp;
                        }
                    } else {
                        interpreted += temp;
                    }
                } else if (arr[i].contains("(")) {
                    String interpretTemp = getfunctionValue(arr[i], data);
                    // Pieces that resolve to null add nothing, rather than the text "null".
                    if (interpretTemp != null) interpreted += interpretTemp;
                } else {
                    String jsonPath = arr[i];
                    tempObj = getJsonWithPath(data, jsonPath);
                    if (tempObj instanceof String) {
                        interpreted += tempObj;
                    } else if (tempObj != null) {
                        interpreted += tempObj;
                    }
                }
            }
        } else if (source.matches("[0-9]+")) {
            interpreted = source;
        } else {
            if (source.contains("(")) {
                interpreted = getfunctionValue(source, data);
            } else {
                String jsonPath = source;
                tempObj = getJsonWithPath(data, jsonPath);
                if (tempObj instanceof String) {
                    interpreted = (String) tempObj;
                } else if (tempObj != null) {
                    interpreted = String.valueOf(tempObj);
                }
            }
        }
        return interpreted;
    }


    /**
     * Keys read from data objects: this_index() reads WC_INDEX on the current data, and
     * selected_index() reads WC_SELECTED on each array item.
     */
    public static final String WC_INDEX = "WC_INDEX";
    public static final String WC_SELECTED = "WC_SELECTED";

    /**
     * Splits at '(' and removes every ')'. The name is the text before the first '(', and the
     * argument is the text up to any second '(', so calls cannot nest. Unknown names return null.
     */
    public static String getfunctionValue(String source, JSONObject data) {
        String functionValue = null;
        String[] arr = source.split("\\(");
        String functionName = arr[0];
        String dataSource = arr[1].replaceAll("\\)", "");

        if (functionName.equals("comma")) {
            /** COMMA */
            Object value = getJsonWithPath(data, dataSource);
            // comma(path) formats the value's text with commaInEvery3Digit, or gives null when the
            // path is missing.
            if (value != null) functionValue = commaInEvery3Digit(String.valueOf(value));
        } else if (functionName.equals("len")) {
            /** LEN */
            JSONArray value = (JSONArray) getJsonWithPath(data, dataSource);
            // len(path) requires the path to hold a JSONArray, since anything else fails the cast,
            // and reports 0 when the path is missing.
            if (value == null) {
                functionValue = "0";
            } else {
                functionValue = String.valueOf(value.length());
            }
        } else if (functionName.equals("replace")) {
            /** REPLACE */
            String[] args = dataSource.split(",");
            // replace(path,regex,replacement) passes the last two arguments through interpret, so
            // they are normally quoted literals, and none of the three may contain a comma. The
            // target must be a String; a missing target gives an empty string.
            String target = (String) getJsonWithPath(data, args[0]);
            String regular = interpret(args[1], data);
            String replacement = interpret(args[2], data);

            functionValue = target != null ? target.replaceAll(regular, replacement) : "";
        } else if (functionName.equals("selected_index")) {
            /** SELECTED INDEX */
            JSONArray sources = (JSONArray) getJsonWithPath(data, dataSource);

            // selected_index(path) returns the 1-based position of the first item flagged
            // WC_SELECTED, or 1 when no item is flagged; for [{}, {"WC_SELECTED":true}] it gives
            // "2". The array must exist, and every item checked must be an object.
            int selectedIndex = 0;
            for (int i = 0; i < sources.length(); i++) {
                JSONObject item = sources.optJSONObject(i);
                if (item.optBoolean(WC_SELECTED, false)) {
                    selectedIndex = i;
                    break;
                }
            }

            functionValue = String.valueOf(selectedIndex + 1);
        } else if (functionName.equals("this_index")) {
            // this_index() ignores its argument and returns the current data's WC_INDEX value as
            // text.
            functionValue = data.optString(WC_INDEX);
        } else if (functionName.equals("enc")) {
            /** ENCODE */
            String[] args = dataSource.split(",");
            String target = (String) getJsonWithPath(data, args[0]);
            // enc(path[, 'charset']) URL-encodes a String value, using UTF-8 unless a quoted
            // charset follows. A missing value or an encoding failure leaves an empty string.
            String charset = "utf-8";
            if (args.length > 1) charset = args[1].replaceAll("'", "");

            functionValue = "";
            if (target != null) {
                try {
                    functionValue = URLEncoder.encode(target, charset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return functionValue;
    }


    public static String commaInEvery3Digit(String value) {
        if (value == null) return null;
        // Text that already contains a comma is returned untouched, so a second pass adds nothing.
        if (value.contains(",")) return value;
        boolean isMinus = false;
        if (value.startsWith("-")) {
            isMinus = true;
            // replace removes every '-', not only the leading one, before the digits are grouped.
            value = value.replace("-", "");
        }

        String resultValue = "";
        int count = 1;
        // Walks from the right and inserts a comma before every third character except at the
        // front: "-1234567" becomes "-1,234,567", and "123" stays "123".
        for (int i = value.length() - 1; i >= 0; i--) {
            resultValue = value.charAt(i) + resultValue;
            if (count % 3 == 0 && i != 0) resultValue = "," + resultValue;
            count++;
        }
        if (isMinus) return "-" + resultValue;
        else return resultValue;
    }
}
