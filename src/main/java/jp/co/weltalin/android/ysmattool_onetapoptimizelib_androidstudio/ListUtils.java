/*
 * Joins a list of strings with a separator and splits a string back into a list.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ListUtils {

    /**
     * List<String>をString型に変更する。	
     * @param list
     * @param boundary
     * @return
     */
    public static String toString(List<String> list, String boundary){

        // An empty list gives an empty string; otherwise the first element seeds the builder and
        // each later one is prefixed with the boundary, so ["a","b"] with "," gives "a,b".
        if(list.isEmpty()){
            return "";
        }
        // 1行目を取り出す
        Iterator<String> strLine = list.iterator();
        StringBuilder strBld = new StringBuilder(strLine.next());

        while (strLine.hasNext()) {
            strBld.append(boundary + strLine.next());
        }
        return strBld.toString();
    }

    public static List<String> fromString(String string, String boundary){

        if(string.equals("")){
            return new ArrayList<String>();
        }

        // split treats boundary as a regular expression and drops trailing empty strings, and
        // Arrays.asList returns a fixed-size list, unlike the empty-string case above.
        return Arrays.asList(string.split(boundary));
    }

}
