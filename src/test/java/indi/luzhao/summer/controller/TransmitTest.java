/*
 * Tests Transmit's static helpers. Each string message is a type tag followed by fields separated
 * by "|", and the map variants stamp the caller's map in place. sendJSON is checked against a bean
 * that holds every kind of getter value, and myExampleList is checked by reading back what
 * getJsons wrote.
 */
package indi.luzhao.summer.controller;

import indi.luzhao.summer.annotate.markclass.Serialize;
import org.junit.jupiter.api.Test;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TransmitTest {

    @Serialize
    public static class Tag {
        private String label;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    public static class Trio {
        private String a;
        private int b;
        private String c;

        public String getA() {
            return a;
        }

        public void setA(String a) {
            this.a = a;
        }

        public int getB() {
            return b;
        }

        public void setB(int b) {
            this.b = b;
        }

        public String getC() {
            return c;
        }

        public void setC(String c) {
            this.c = c;
        }
    }

    /**
     * Each getter covers one case for sendJSON: a string, an annotated bean, a map, a list, an
     * empty list, a null and a getter that takes a parameter.
     */
    public static class Page {
        public String getTitle() {
            return "t";
        }

        public Tag getTag() {
            Tag tag = new Tag();
            tag.setLabel("x");
            return tag;
        }

        /**
         * The map is expected wrapped in a one-element array, as "map":[{"k":"v"}].
         */
        public Map<String, Object> getMap() {
            return Map.of("k", "v");
        }

        public List<Object> getList() {
            return List.of("a", "b");
        }

        public List<Object> getEmpty() {
            return List.of();
        }

        /**
         * A null result drops the key entirely, so "missing" never appears in the output.
         */
        public String getMissing() {
            return null;
        }

        /**
         * This method takes an argument, so it is not read as a property; the exact-length check
         * proves that no "with" key is written.
         */
        public String getWith(String key) {
            return key;
        }
    }

    @Test
    void messagesCarryTheirTags() {
        assertEquals("Text|hi", Transmit.sendMsg("hi"));
        assertEquals("Request_Forward|/a", Transmit.sendRequest("/a"));
        // With no objects given, the JSON field is an empty array "[]".
        assertEquals("Request_Forward_JSON|/a|[]", Transmit.sendRequestJson("/a"));
        // The list variant puts the element class's fully qualified name between the URL and the
        // data.
        assertEquals("Request_Forward_JsonList|/a|java.lang.String|[]", Transmit.sendRequestListJson("/a", String.class));
        assertEquals("Request_Forward_Text|/a|m", Transmit.sendRequestMsg("/a", "m"));
        assertEquals("Send_Redirect|/a", Transmit.sendResponse("/a"));
        assertEquals("Request_Forward_Session|k:v", Transmit.sendSession("k", "v"));
        // When a URL is given, it sits between the tag and the key:value pair.
        assertEquals("Request_Forward_Session|/a|k:v", Transmit.sendSession("/a", "k", "v"));
        assertEquals("Request_Forward_Application|k:v", Transmit.sendApplication("k", "v"));
        assertEquals("Request_Forward_Application|/a|k:v", Transmit.sendApplication("/a", "k", "v"));
        assertEquals("Request_Forward_Cookie|k:v", Transmit.sendCookie("k", "v"));
        assertEquals("Request_Forward_Cookie|/a|k:v", Transmit.sendCookie("/a", "k", "v"));
        assertEquals("DownLoad|f.txt", Transmit.sendDownLoad("f.txt"));

        // The map helpers mutate and return the same map, overwriting MsgType on each call.
        Map<String, Object> map = new HashMap<>();
        assertSame(map, Transmit.sendSessionMap(map));
        assertEquals("SendSession", map.get("MsgType"));
        assertEquals("/a", Transmit.sendApplicationMap("/a", map).get("URL"));
        assertEquals("Application", map.get("MsgType"));
        assertEquals("Cookie", Transmit.sendCookieMap(map).get("MsgType"));
        // The cookie call without a URL clears the "/a" that sendApplicationMap stored, so a
        // reused map does not keep a stale URL.
        assertNull(map.get("URL"));

        // The hour is sampled before and after the call, so the test still passes if the clock
        // rolls into a new hour during the upload.
        int before = LocalTime.now().getHour();
        String upload = Transmit.sendUpLoad("part", "f.txt");
        int after = LocalTime.now().getHour();
        assertTrue(upload.matches("UpLoad\\|\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\|part:f\\.txt"), upload);
        // The field after the first "|" is the timestamp, and its fourth dash-separated part is
        // the hour.
        int hour = Integer.parseInt(upload.split("\\|")[1].split("-")[3]);
        assertTrue(hour == before || hour == after, upload);
    }

    @Test
    void sendJsonWritesBeansFromTheirGetters() {
        String json = Transmit.sendJSON(new Page());
        assertTrue(json.startsWith("Json|[{") && json.endsWith("}]"), json);
        assertTrue(json.contains("\"title\":\"t\""), json);
        assertTrue(json.contains("\"tag\":{\"label\":\"x\"}"), json);
        assertTrue(json.contains("\"map\":[{\"k\":\"v\"}]"), json);
        assertTrue(json.contains("\"list\":[\"a\",\"b\"]"), json);
        assertTrue(json.contains("\"empty\":[]"), json);
        assertFalse(json.contains("missing"), json);
        // Nothing else is written: the five keys above, four commas, and the brackets.
        assertEquals("Json|[{}]".length() + "\"title\":\"t\",\"tag\":{\"label\":\"x\"},\"map\":[{\"k\":\"v\"}],\"list\":[\"a\",\"b\"],\"empty\":[]".length(), json.length(), json);
    }

    @Test
    void myExampleListReadsBackOneBeanPerObject() {
        Tag x = new Tag();
        x.setLabel("x");
        Tag y = new Tag();
        // The comma, quote, closing brace and backslash must survive escaping in getJsons and
        // splitting in myExampleList.
        y.setLabel("y,\"q\"}\\");
        List<Object> tags = Transmit.myExampleList(Transmit.getJsons(x, y), Tag.class);
        assertEquals(2, tags.size());
        assertEquals("x", ((Tag) tags.get(0)).getLabel());
        assertEquals("y,\"q\"}\\", ((Tag) tags.get(1)).getLabel());

        // c is left unset on two, so its JSON has fewer keys than three's; reading it back must
        // leave first.getC() null.
        Trio two = new Trio();
        two.setA("p");
        two.setB(5);
        Trio three = new Trio();
        three.setA("q");
        three.setB(6);
        three.setC("r");
        List<Object> trios = Transmit.myExampleList(Transmit.getJsons(two, three), Trio.class);
        assertEquals(2, trios.size());
        Trio first = (Trio) trios.get(0);
        Trio second = (Trio) trios.get(1);
        // b comes back as the int 5 from JSON text, so values are converted to the field's type.
        assertEquals(List.of("p", 5), List.of(first.getA(), first.getB()));
        assertNull(first.getC());
        assertEquals(List.of("q", 6, "r"), List.of(second.getA(), second.getB(), second.getC()));
    }

    @Test
    void myExampleListRejectsAKeyWithNoField() {
        // A key that names no field of Tag throws instead of being skipped.
        assertThrows(RuntimeException.class, () -> Transmit.myExampleList("[{\"nope\":\"1\"}]", Tag.class));
    }
}
