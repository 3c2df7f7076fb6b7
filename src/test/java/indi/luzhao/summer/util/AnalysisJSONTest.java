package indi.luzhao.summer.util;

import indi.luzhao.summer.annotate.markclass.Serialize;
import indi.luzhao.summer.util.AnalysisJSON.Data;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AnalysisJSONTest {

    @Serialize
    public static class Author {
        public String getUserName() {
            return "lu";
        }

        public Author getFriend() {
            return null;
        }
    }

    @Serialize
    public static class Book {
        public Author getAuthor() {
            return new Author();
        }

        public List<String> getTags() {
            return List.of("a", "b");
        }

        public Map<String, String> getMeta() {
            return Map.of("k", "v");
        }
    }

    @Test
    void getDataReadsMapsListsAndListsOfLists() {
        Data map = AnalysisJSON.getData("{\"k1\":[\"v11\",\"v12\"],\"k2\":{\"k21\":\"v21\"},\"k3\":\"v3\"}");
        assertEquals("v12", map.find("k1").find("1").getValue());
        assertEquals("v21", map.find("k2").find("k21").getValue());
        assertEquals("v3", map.find("k3").getValue());
        Data url = AnalysisJSON.getData("{\"u\":\"http://h/a,b:c\",\"v\":\"w\"}");
        assertEquals("root=[u=http://h/a,b:c, v=w]", url.toString());

        Data lists = AnalysisJSON.getData("[[\"a\",\"b\"],[\"c\"]]");
        assertEquals("root=[0=[0=a, 1=b], 1=[0=c]]", lists.toString());
        assertEquals("b", lists.find("0").find("1").getValue());
        Data keyed = AnalysisJSON.getData("{\"m\":[[\"x\"],[\"y\",\"z\"]]}");
        // A root of one key is unwrapped to that key's Data, as a one-element list is.
        assertEquals("m=[0=[0=x], 1=[0=y, 1=z]]", keyed.toString());

        Data maps = AnalysisJSON.getData("[{\"k\":\"v1\"},{\"k\":\"v2\"}]");
        assertEquals("v2", maps.find("1").find("k").getValue());

        Data unwrapped = AnalysisJSON.getData("[{\"author\":{\"name\":\"123\"},\"list\":[{\"name\":\"4\"}]}]");
        assertEquals("123", unwrapped.find("author").find("name").getValue());
        assertEquals("4", unwrapped.find("list").find("0").find("name").getValue());
    }

    @Test
    void getJSONWritesBeansCollectionsAndMaps() {
        assertEquals("{\"userName\":\"lu\"}", AnalysisJSON.getJSON(new Author()));
        String book = AnalysisJSON.getJSON(new Book());
        assertTrue(book.contains("\"author\":{\"userName\":\"lu\"}"), book);
        assertTrue(book.contains("\"tags\":[\"a\",\"b\"]"), book);
        assertTrue(book.contains("\"meta\":{\"k\":\"v\"}"), book);
        assertEquals("[{\"userName\":\"lu\"},\"x\"]", AnalysisJSON.getJSON(List.of(new Author(), "x")));
        assertEquals("[\"a\\\"b\\u000a\\\\\"]", AnalysisJSON.getJSON(List.of("a\"b\n\\")));
        assertThrows(RuntimeException.class, () -> AnalysisJSON.getJSON(null));
    }
}
