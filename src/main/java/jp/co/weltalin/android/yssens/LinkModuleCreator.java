package jp.co.weltalin.android.yssens;

/**
 * Builds one link module of a view log: {"sec": name, "params": {...}, "links": [{"slk": name,
 * "params": {...}}, ...]}. A module without a name has no "sec", and parts without params have no
 * "params".
 */
class LinkModuleCreator {
    private final JsonParams module = new JsonParams();
    private final LinkList links = new LinkList();

    void setModuleName(String name) {
        module._put(YSmartSensor.KEY_SECTION, name);
    }

    void setModule(String name, YSSensPageParams params) {
        setModuleName(name);
        module._put(YSmartSensor.KEY_PARAMS, params);
    }

    /**
     * Links keep the order in which they were added.
     */
    void addLink(String name, YSSensPageParams params) {
        JsonParams link = new JsonParams();
        link._put(YSmartSensor.KEY_SECTION_LINK, name);
        if (params != null) {
            link._put(YSmartSensor.KEY_PARAMS, params);
        }
        links.add(link);
    }

    /**
     * Links are attached only here, so call this after the last addLink. It returns the creator's
     * own module, not a copy.
     */
    JsonParams toParams() {
        module._put(YSmartSensor.KEY_LINKS, links);
        return module;
    }
}
