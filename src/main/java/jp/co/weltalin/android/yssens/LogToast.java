/*
 * Builds debug log text and shows it as a toast. run puts the title and space ID above the message
 * and shows a long toast. The static helpers turn click, event and link data into multi-line text.
 * describeLinkData pulls the link list and keys out of a YSSensMap. collectMod and collectLinks
 * group link names under their module and gather each name's pos values, and linksToString prints
 * one line per module and name, with positions compressed by toRangeString. Each static helper
 * catches its own exceptions and returns what it has or an empty value.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class LogToast implements Runnable {
    Context context;
    long spaceId;
    String title;
    String message;

    LogToast(Context context, long spaceId, String title, String message) {
        this.context = context;
        this.spaceId = spaceId;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // Without a context the message is dropped and no toast is shown.
        if (context != null) {
            String str = "";
            // Example: title "クリック" and spaceId 123 give the header "クリックログ（SpaceID: 123）",
            // followed by a newline and the message.
            str += this.title + "ログ（SpaceID: " + this.spaceId + "）\n";
            str += this.message;
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        }
    }

    // 連続する数値を「first..last」にまとめ、カンマ区切りで返す。渡されたリストはその場でソートされる。
    static String toRangeString(Object obj) {
        // Returns "" for null, a non-List, a List that is not an ArrayList (the cast throws and
        // the outer catch swallows it), or a list holding a non-String element.
        String str = "";

        try {
            String first = "";
            String last = "";
            List<String> ranges = new ArrayList<String>();
            if (obj == null || !(obj instanceof List<?>)) {
                return str;
            }

            List<String> sorted = (ArrayList<String>) obj;
            // Integers come first and are compared as numbers, so "2" sorts before "10" and a run
            // stays adjacent; other elements follow in text order.
            Collections.sort(sorted, Comparator.comparing((String elem) -> !SensorUtils.isInteger(elem))
                    .thenComparing(elem -> SensorUtils.isInteger(elem) ? Integer.parseInt(elem) : 0)
                    .thenComparing(Comparator.naturalOrder()));

            // Walks the sorted list with first and last as the bounds of the current run of
            // consecutive integers. Example: ["3","1","2","a","5"] sorts to 1,2,3,5,a. 2 and 3
            // extend the run, 5 breaks it so "1..3" is added, then "a" closes the run as "5" and
            // is added itself, giving 1..3, 5, a.
            for (String elem : sorted) {
                if (SensorUtils.isInteger(elem)) {
                    if (first.equals("")) {
                        first = elem;
                    } else {
                        try {
                            // A gap closes the current run: a single value is added alone, a
                            // longer run as first..last, and elem starts the next run.
                            if (Integer.parseInt(last) + 1 != Integer.parseInt(elem)) {
                                if (first.equals(last)) {
                                    ranges.add(first);
                                } else {
                                    ranges.add(first + ".." + last);
                                }
                                first = elem;
                            }
                        } catch (Exception e) {
                            // On a parse failure elem takes last's value, so the assignment after
                            // the branch leaves last unchanged and this element is skipped.
                            elem = last;
                        }
                    }
                } else {
                    // A non-integer closes any open run before being added verbatim. Resetting
                    // first and last lets the next integer start a fresh run.
                    if (!first.equals("")) {
                        if (first.equals(last)) {
                            ranges.add(first);
                        } else {
                            ranges.add(first + ".." + last);
                        }
                        first = "";
                        last = "";
                    }
                    ranges.add(elem);
                }
                last = elem;
            }
            // Flushes the run still open when the sorted list ends in an integer.
            if (!first.equals("")) {
                if (first.equals(last)) {
                    ranges.add(first);
                } else {
                    ranges.add(first + ".." + last);
                }
            }
            // Pieces are passed to SensorUtils.joinWithSeparator with ',' as the separator.
            str = SensorUtils.joinWithSeparator(ranges, ',');
        } catch (Exception e) {
        }

        return str;
    }

    /**
     * Joins sec and the non-empty slk and pos with ", ", then appends page parameters under a
     * heading. Null arguments cause an exception, and the result is then "".
     */
    static String describeClick(String sec, String slk, String pos,
            HashMap<String, String> pageParam) {
        String str;

        try {
            if (!slk.equals("")) {
                str = sec + ", " + slk;
            } else {
                str = sec;
            }
            if (!pos.equals("")) {
                str = str + ", " + pos;
            }
            // mapToString gives "" for a null or empty map, so the heading only appears when there
            // is at least one parameter.
            String params = mapToString(pageParam);
            if (!params.equals("")) {
                str = str + "\nページパラメータ:\n" + params;
            }
        } catch (Exception e) {
            str = "";
        }

        return str;
    }

    /**
     * Example: eventName "tap" with no parameters gives "イベント名: tap". A null name is concatenated
     * as the text null.
     */
    static String describeEvent(String eventName, HashMap<String, String> pageParam) {
        String str;

        try {
            str = "イベント名: " + eventName;
            String params = mapToString(pageParam);
            if (!params.equals("")) {
                str = str + "\nページパラメータ:\n" + params;
            }
        } catch (Exception e) {
            str = "";
        }

        return str;
    }

    static String mapToString(HashMap<String, String> map) {
        String str = "";

        try {
            if (map == null) {
                return str;
            }
            // Adds one "key = value" line per entry, in HashMap iteration order, which is not
            // sorted.
            for (Map.Entry<String, String> entry: map.entrySet()) {
                str += entry.getKey() + " = " + entry.getValue() + "\n";
            }
        } catch (Exception e) {
            str = "";
        }

        return str;
    }

    static String linksToString(YSSensList linkData) {
        String str = "";
        String modName = "";

        try {
            if (linkData == null) {
                return str;
            }

            // Merges every link entry into one map from module name to a map of link name to
            // position list, so repeated modules share one group.
            YSSensMap dictionary = new YSSensMap();
            for (Object obj : linkData) {
                LogToast.collectMod(obj, dictionary);
            }

            Iterator<Map.Entry<String, Object>> iterator = dictionary.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                modName = entry.getKey();
                Object obj = entry.getValue();
                
                // A module with no named links prints just its name. Otherwise it prints one line
                // per link name. Example: module "nav" with link "top" at pos 1 and 2 prints "nav,
                // top, 1..2", and a name with no positions prints "nav, top".
                if (obj instanceof YSSensMap && ((YSSensMap) obj).size() != 0) {
                    Iterator<Map.Entry<String, Object>> iterator2 = ((YSSensMap) obj).entrySet()
                            .iterator();
                    while (iterator2.hasNext()) {
                        Map.Entry<String, Object> nextEntry = iterator2.next();
                        String key = nextEntry.getKey();

                        String positions = LogToast.toRangeString(nextEntry.getValue());
                        if (!positions.equals("")) {
                            str = str + modName + ", " + key + ", " + positions + "\n";
                        } else {
                            str = str + modName + ", " + key + "\n";
                        }
                    }

                } else {
                    str = str + modName + "\n";
                }
            }
        } catch (Exception e) {
            str = "";
        }

        return str;
    }

    static String describeLinkData(YSSensMap data) {
        String str = "";
        String part = "";
        try {
            // A null data map throws here before the heading is added, so the result is "". A
            // missing key becomes an empty list or an empty map.
            YSSensList jsonLinks = LogToast.toLinkList(data.get("linkData"));
            HashMap<String, String> jsonKeys = LogToast.toHashMap(data.get("keys"));
            // The heading is present whenever data is non-null, even when no link lines follow.
            str = str + "リンクデータ:\n";
            part = LogToast.linksToString(jsonLinks);

            str += part;
            part = LogToast.mapToString(jsonKeys);

            if (!part.equals("")) {
                str = str + "ページパラメータ:\n" + part;
            }

        } catch (Exception e) {
        }
      return str;
    }

    static void collectMod(Object obj, YSSensMap dictionary) {

        try {
            YSSensMap dict = dictionary;

            // With a null dictionary the grouping goes into a local map that is then discarded, so
            // the caller sees nothing.
            if (dict == null) {
                dict = new YSSensMap();
            }
            if (obj == null || !(obj instanceof YSSensMap)) {
                return;
            }

            Object mod = ((YSSensMap) obj).get("mod");
            Object links = ((YSSensMap) obj).get("links");
            // Entries without a usable mod are grouped under the empty name.
            String modName = getModName(mod);

            // Creates the module's group only once, so later entries with the same module add to
            // it.
            if (dict.get(modName) == null) {
                dict.put(modName, new YSSensMap());
            }
            LogToast.collectLinks(links, (YSSensMap) dict.get(modName));
        } catch (Exception e) {
        }

    }

    static String getModName(Object mod) {
        String modName = "";

        try {
            // mod may be a plain string or a map with a name field; anything else yields "".
            if (mod instanceof String) {
                modName = mod.toString();
            } else if (mod instanceof YSSensMap && ((YSSensMap) mod).get("name") != null) {
                modName = ((YSSensMap) mod).get("name").toString();
            }
        } catch (Exception e) {
        }
        return modName;
    }

    static String getName(YSSensMap element) {
        String str = null;

        try {
            // str becomes "" before any lookup, so the method returns "" rather than null when
            // there is no name.
            str = "";
            if (element != null && element.get("name") != null) {
                str = element.get("name").toString();

            }
        } catch (Exception e) {
        }

        return str;
    }

    static YSSensList toLinkList(Object obj) {
        YSSensList ysSensArray = new YSSensList();

        try {
            // Returns the given list itself, not a copy; any other type yields a new empty list.
            if (obj != null && obj instanceof YSSensList) {
                ysSensArray = (YSSensList) obj;
            }
        } catch (Exception e) {
        }

        return ysSensArray;
    }

    static void collectLinks(Object objLinks, YSSensMap dictionaryS) {
        YSSensMap dictionary = dictionaryS;

        try {
            if (dictionary == null) {
                dictionary = new YSSensMap();
            }

            // There is nothing to collect for a missing, non-list or empty links value.
            if (objLinks == null || !(objLinks instanceof YSSensList) || ((YSSensList) objLinks).size() == 0) {
                return;
            }

            for (Object obj : ((YSSensList) objLinks)) {

                if (obj == null || !(obj instanceof YSSensMap)) {
                    continue;
                }
                String dictName = LogToast.getName((YSSensMap) obj);
                
                // Each named link gets a position list even when it has no pos, so linksToString
                // can still print its name. Unnamed links and non-map entries are skipped.
                if (!dictName.equals("") && dictionary.get(dictName) == null) {
                    dictionary.put(dictName, new ArrayList<String>());
                }

                if (!dictName.equals("")) {
                    String pos = LogToast.getPos((YSSensMap) obj);
                    // Positions are appended in the order they are met, duplicates included;
                    // toRangeString sorts them later.
                    if (!pos.equals("")) {
                        ((List<String>) dictionary.get(dictName)).add(pos);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    static String getPos(YSSensMap element) {
        String str = "";

        try {
            if (element != null) {
                // The position is read from the link's params map under pos and turned into text
                // with toString.
                Object obj = element.get("params");
                if (obj != null && obj instanceof YSSensMap && ((YSSensMap) obj).get("pos") != null) {
                    str = ((YSSensMap) obj).get("pos").toString();
                }
            }
        } catch (Exception e) {
        }
        return str;
    }

    static HashMap<String, String> toHashMap(Object obj) {

        HashMap<String, String> hashmap = new HashMap<String, String>();

        try {
            // Returns the same map when it is a HashMap, otherwise a new empty map.
            if (obj != null && obj instanceof HashMap) {
                hashmap = (HashMap<String, String>) obj;
            }
        } catch (Exception e) {
        }

        return hashmap;
    }
}
