/*
 * Turns JSON text into a tree of key/value Data nodes, and turns objects back into JSON text.
 * Parsing scans the bytes once. analysisMap and analysisList call each other at every nested brace
 * or bracket; each one gathers its entries in a fresh list, stores that list as the value of the
 * Data it was given, and returns the index of its closing character so the caller resumes just
 * past it. Keys and simple values are cut between the previous structural mark and the current
 * one, with quotes stripped. Serializing goes the other way through assembleJSON, which dispatches
 * on collection, map or Serialize-annotated type and recurses, reading annotated objects through
 * their public getters.
 */
package indi.luzhao.summer.util;

import indi.luzhao.summer.annotate.markclass.Serialize;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @Desc json字符串与对象的转换
 */

public class AnalysisJSON {

    /**
     * Tracing t3: the outer array has one element, so getData returns that element, whose value
     * lists author, map and list. find("author") then find("name") reaches the string 123, which
     * is printed.
     */
    public static void main(String[] args) {
        // JSON格式字符串
        String t1 = "{\"k1\":\"v1\",\"k2\":\"v2\"}";
        String t2 = "[{\"k11\":\"v11\",\"k12\":\"v12\"},{\"k21\":\"v21\",\"k22\":\"v22\"}]";
        String t3 = "[{\"author\":{\"name\":\"123\",\"age\":\"213\"},\"map\":[{\"123\":\"asd\"}],\"list\":[{\"name\":\"123\",\"age\":\"213\"},{\"name\":\"123\",\"age\":\"213\"}]}]";
        String t4 = "{\"k1\":[\"v11\",\"v12\",\"v13\"],\"k2\":{\"k21\":\"v21\"}}";
        // 封装成data对象
        Data d1 = getData(t3);
        // 获取key（如果key有大小写，需要区分大小写）
        System.out.println(d1.find("author").find("name").getValue());
    }

    // 封装对象
    public static class Data {
        /**
         * Defaults to "root" so the node getData creates for the whole text has a name; list
         * elements get Integer keys 0, 1, 2 and object entries get String keys.
         */
        private Object key = "root";        // key
        /**
         * Holds a String for a simple value, a LinkedList of Data for an object or array, or null
         * when nothing was read.
         */
        private Object value;               // value

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public Data setKey(Object key) {
            this.key = key;
            // Every double quote is removed, not only the outer pair, and surrounding whitespace
            // is trimmed, so " \"k1\" " becomes k1; non-String keys such as list indexes are kept
            // unchanged.
            if (this.key instanceof String) this.key = key.toString().trim().replaceAll("\"", "");
            return this;
        }

        public Data setValue(Object value) {
            this.value = value;
            // Same cleaning as setKey: a raw slice holding "v1" with its quotes and spaces becomes
            // v1.
            if (this.value instanceof String) this.value = value.toString().trim().replaceAll("\"", "");
            return this;
        }

        public Data find(String key) {
            if (this.value instanceof List) {       // 如果value为list集合
                List<Data> list = (List<Data>) this.value;
                for (Data i : list) {
                    // Comparison goes through toString, so list elements with Integer keys are
                    // found by find("0") or find("1"); if keys repeat, the first match wins.
                    if (i.getKey().toString().equals(key)) return i;
                }
            } else if (this.value instanceof Data && ((Data) this.value).getKey().equals(key)) {      // 如果value是Data对象
                return (Data) this.value;
            }
            // Null comes back both for a missing key and for a node holding a simple String, so
            // chained find calls need the key to exist at each level.
            return null;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }

    }

    // json字符串转对象
    public static Data getData(String str) {
        Data d1 = new Data();
        // Positions used by the parsers are byte offsets into this array. Text that does not start
        // exactly with { or [, for example with a leading space, is not parsed and the root keeps
        // a null value.
        byte[] arr = str.getBytes();
        if (arr[0] == '{') {
            analysisMap(arr, 0, d1);
        } else if (arr[0] == '[') {
            analysisList(arr, 0, d1);
        }
        // A top-level array with a single element is unwrapped: "[{...}]" returns the Data with
        // key 0 rather than the root, which is why main can call find("author") directly on the
        // result.
        if (d1.getValue() instanceof List && ((List) d1.getValue()).size() == 1) {
            return (Data) ((List) d1.getValue()).get(0);
        }
        return d1;
    }

    // 解析map结构，结果存入obj，返回结束位置
    private static int analysisMap(byte[] bs, int start, Data obj) {
        // zhan records the position of each structural mark seen: brace, colon, comma, or the
        // closing position returned by a nested parse. Its last entry decides whether the text
        // before the current mark is a key, a pending simple value, or already handled. objzhan
        // collects this object's entries in order.
        LinkedList<Integer> zhan = new LinkedList<>();
        LinkedList<Data> objzhan = new LinkedList<>();
        for (int i = start; i < bs.length; i++) {
            if (bs[i] == '{') {     // 如果遇到左花括号
                // A brace right after a colon is a nested object, parsed into the entry that colon
                // created, and i jumps to its closing brace. The object's own opening brace meets
                // an empty zhan and is only recorded.
                if (0 != zhan.size() && bs[zhan.getLast()] == ':') {       // 如果list非空并且key对应的值是Map集合
                    i = analysisMap(bs, i, objzhan.getLast());
                }
                zhan.addLast(i);
            } else if (bs[i] == '[') {      // 如果遇到左中括号
                // The returned closing-bracket position becomes the last mark, so the following
                // comma or brace does not overwrite the entry's array value.
                i = analysisList(bs, i, objzhan.getLast());
                zhan.addLast(i);
            } else if (bs[i] == '"') {      // 跳过字符串，其中的符号不作为结构符号
                i = skipString(bs, i);
            } else if (bs[i] == ':') {      // 如果遇到冒号
                // The key is the text between the previous mark and the colon. In {"k1":"v1"} the
                // colon at 5 follows the brace at 0, so bytes 1..4 are cut and cleaned to k1.
                objzhan.addLast(new Data().setKey(new String(bs, zhan.getLast() + 1, i - zhan.getLast() - 1)));
                zhan.addLast(i);
            } else if (bs[i] == ',') {        // 如果遇到逗号
                // After a nested object or array the last mark is its closing position, and the
                // value is already set.
                if (bs[zhan.getLast()] == ':') {        // 如果正在解析键值对
                    objzhan.getLast().setValue(new String(bs, zhan.getLast() + 1, i - zhan.getLast() - 1));
                }
                zhan.addLast(i);
            } else if (bs[i] == '}') {
                if (bs[zhan.getLast()] == ':') {        // 如果正在解析键值对
                    objzhan.getLast().setValue(new String(bs, zhan.getLast() + 1, i - zhan.getLast() - 1));
                }
                zhan.addLast(i);
                // The entry list becomes obj's value; returning i, the closing brace, lets the
                // caller's loop step past it.
                obj.setValue(objzhan);
                return i;
            }
        }
        // Reached only when no closing brace is found; the caller's loop then ends too.
        return bs.length;
    }

    // 解析list结构，结果存入obj，返回结束位置
    private static int analysisList(byte[] bs, int start, Data obj) {
        LinkedList<Integer> zhan = new LinkedList<>();
        LinkedList<Data> objzhan = new LinkedList<>();
        int index = 0;
        for (int i = start; i < bs.length; i++) {
            if (bs[i] == '[') {     // 如果遇到左中括号
                // Every element gets an Integer key counting from 0. This list's own '[' opens the
                // first element; a nested '[' recurses into the element that the own '[' or the last
                // ',' opened, as a nested '{' does.
                if (0 != zhan.size()) {
                    i = analysisList(bs, i, objzhan.getLast());
                } else {
                    objzhan.addLast(new Data().setKey(index++));
                }
                zhan.addLast(i);
            } else if (bs[i] == '{') {      // 如果遇到左花括号
                // An object element fills the element opened by the last bracket or comma; no new
                // element is created here.
                i = analysisMap(bs, i, objzhan.getLast());
                zhan.addLast(i);
            } else if (bs[i] == '"') {      // 跳过字符串，其中的符号不作为结构符号
                i = skipString(bs, i);
            } else if (bs[i] == ',') {        // 如果遇到逗号
                if (bs[zhan.getLast()] == '[' || bs[zhan.getLast()] == ',') {        // 如果上一个元素是简单值
                    // In [a,b] the comma at 2 follows the bracket at 0, so element 0 gets byte 1,
                    // a; element 1 is created at once and gets b at the closing bracket.
                    objzhan.getLast().setValue(new String(bs, zhan.getLast() + 1, i - zhan.getLast() - 1));
                }
                // A new element is added at every comma, whether the previous one was simple or
                // nested, so n commas yield n+1 elements.
                objzhan.addLast(new Data().setKey(index++));
                zhan.addLast(i);
            } else if (bs[i] == ']') {      // 如果遇到右中括号
                if (bs[zhan.getLast()] == '[') {        // 如果列表只有一个简单值或为空
                    objzhan.getLast().setValue(new String(bs, zhan.getLast() + 1, i - zhan.getLast() - 1));
                }
                if (bs[zhan.getLast()] == ',') {        // 如果最后一个元素是简单值
                    objzhan.getLast().setValue(new String(bs, zhan.getLast() + 1, i - zhan.getLast() - 1));
                }
                obj.setValue(objzhan);
                return i;
            }
        }
        return bs.length;
    }

    // 返回start处引号开始的字符串的结束引号位置，转义的字符跳过
    private static int skipString(byte[] bs, int start) {
        // Starting after the opening quote, a backslash consumes the next byte too, so the escaped
        // quote in "a\"b" does not end the string.
        int i = start + 1;
        while (i < bs.length && bs[i] != '"') i += bs[i] == '\\' ? 2 : 1;
        // Returns the closing quote's index, or bs.length or beyond when there is none, which ends
        // the callers' loops.
        return i;
    }

    public static String getJSON(Object obj) {
        if (null == obj) {
            throw new RuntimeException("转换为json的对象为空");
        }
        return assembleJSON(obj);
    }

    // 拼装JSON对象
    private static String assembleJSONObj(Object obj) {
        StringBuilder str = new StringBuilder();
        str.append("{");
        // getMethods returns every public method, inherited ones included, in no fixed order, so
        // property order in the output is not defined.
        for (Method i : obj.getClass().getMethods()) {
            // Any public name starting with get counts; a getter that needs arguments fails at
            // invoke and is skipped by the catch below.
            if (i.getName().matches("get.*") && !i.getName().equals("getClass")) {      // 如果是get方法
                try {
                    Object t = i.invoke(obj);
                    String tstr = assembleJSON(t);
                    // The property name is the getter name with "get" cut off and its first letter
                    // lower-cased, so getUserName gives "userName".
                    str.append("\"").append(i.getName().substring(3, 4).toLowerCase()).append(i.getName().substring(4)).append("\"").append(":")
                            .append(tstr).append(",");
                } catch (Exception e) {
                    // A null getter result makes assembleJSON throw inside this try, so that property is
                    // left out.
                    System.err.println(i.getName() + "方法执行失败");
                }
            }
        }
        // Drops the comma after the last property; with no properties the last character is the
        // brace, giving {}.
        if (str.charAt(str.length() - 1) == ',') {
            str.deleteCharAt(str.length() - 1);
        }
        str.append("}");
        return str.toString();
    }

    // 拼装JSON集合对象
    @SuppressWarnings("unchecked")
    private static String assembleJSONCollection(Collection collection) {
        StringBuilder str = new StringBuilder();
        str.append("[");
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            Object t = it.next();
            str.append(assembleJSON(t)).append(",");
        }
        if (str.charAt(str.length() - 1) == ',') {
            str.deleteCharAt(str.length() - 1);
        }
        str.append("]");
        return str.toString();
    }

    // 拼装JSON Map对象
    @SuppressWarnings("unchecked")
    private static String assembleJSONMap(Map<Object, Object> map) {
        StringBuilder str = new StringBuilder();
        str.append("{");
        // Keys go through String.valueOf and escape, so a non-String key such as 1 is written as
        // "1".
        map.entrySet().stream().forEach((e) -> {
            String tstr = assembleJSON(e.getValue());
            str.append("\"").append(escape(String.valueOf(e.getKey()))).append("\"").append(":").append(tstr).append(",");
        });
        if (str.charAt(str.length() - 1) == ',') {
            str.deleteCharAt(str.length() - 1);
        }
        str.append("}");
        return str.toString();
    }

    private static String assembleJSON(Object obj) {
        // Anything that is not a collection, a map or annotated with Serialize is written as its
        // quoted, escaped toString. A null element inside a collection or map throws here.
        String msg = "\"" + escape(obj.toString()) + "\"";
        // Later branches replace msg, so collections and maps are tested before the annotation and
        // take precedence; a Serialize-annotated Map is written as a map.
        if (obj instanceof Collection) {        // 如果是集合对象
            msg = assembleJSONCollection((Collection) obj);
        } else if (obj instanceof Map) {        // 如果是map对象
            msg = assembleJSONMap((Map<Object, Object>) obj);
        } else if (obj.getClass().isAnnotationPresent(Serialize.class)) {       // 如果是数据封装性质的对象
            msg = assembleJSONObj(obj);
        }
        return msg;
    }

    // 转义字符串中的双引号、反斜杠和控制字符
    private static String escape(String text) {
        StringBuilder str = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') str.append('\\').append(c);
            else if (c < ' ') str.append(String.format("\\u%04x", (int) c));
            else str.append(c);
        }
        return str.toString();
    }
}
