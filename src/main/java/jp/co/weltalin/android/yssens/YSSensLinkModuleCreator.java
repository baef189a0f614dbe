/*
 * Builds a YSSensMap that describes a module and its links. setSec stores the module under "mod",
 * either as a bare name or as a map with "name" and "params". Each addLinks call appends a link
 * map with "name" and an optional "params" map to one shared list. get puts that list under
 * "links" and returns the same map every time, so links added later still appear in it. Every
 * method returns this, so calls can be chained.
 */
package jp.co.weltalin.android.yssens;

public class YSSensLinkModuleCreator {

    /**
     * Both collections live for the builder's lifetime; get shares them rather than copying them.
     */
    private YSSensMap yssensMap = new YSSensMap();
    private YSSensList yssensList = new YSSensList();

    public YSSensLinkModuleCreator() {
    }

    public YSSensLinkModuleCreator(String sec) {
        this.setSec(sec);
    }

    public YSSensLinkModuleCreator(String sec, YSSensMap params) {
        this.setSec(sec, params);
    }
    
    public YSSensLinkModuleCreator addLinks(String sec) {
        try {
            // A null or empty section name adds nothing and returns this unchanged.
            if(sec == null || sec.equals("")){
                return this;
            }
            YSSensMap link = new YSSensMap();
            link.put("name", sec);
            yssensList.add(link);
        } catch(Throwable t) {
            SensorUtils.logException("YSSensLinkModuleCreator.addLinks", t);
        }
        return this;
    }

    public YSSensLinkModuleCreator addLinks(String sec, YSSensMap params) {
        try {
            if(sec == null || sec.equals("")){
                return this;
            }
            YSSensMap link = new YSSensMap();
            link.put("name", sec);
            if(params != null){
                // The caller's params map is stored by reference, so later changes to it show in
                // the link.
                link.put("params", params);
            }
            yssensList.add(link);
        } catch(Throwable t) {
            SensorUtils.logException("YSSensLinkModuleCreator.addLinks", t);
        }
        return this;
    }

    public YSSensLinkModuleCreator addLinks(String sec, String absoluteOrder) {
        try {
            if(!SensorUtils.isNotEmpty(sec)){
                return this;
            }
            YSSensMap link = new YSSensMap();
            link.put("name", sec);
            if(SensorUtils.isNotEmpty(absoluteOrder)){
                // A params map is created only when an order is given; for example addLinks("a",
                // "3") appends {name:"a", params:{pos:"3"}}, while an empty order leaves out
                // "params" entirely.
                YSSensMap params = new YSSensMap();
                params.put("pos", absoluteOrder);
                link.put("params", params);
            }
            yssensList.add(link);
        } catch(Throwable t) {
            SensorUtils.logException("YSSensLinkModuleCreator.addLinks", t);
        }
        return this;
    }

    public YSSensLinkModuleCreator addLinks(String sec, String absoluteOrder, YSSensMap params) {
        try {
            if(!SensorUtils.isNotEmpty(sec)){
                return this;
            }
            YSSensMap link = new YSSensMap();
            link.put("name", sec);
            // This overload always attaches "params", so addLinks("a", "", null) appends
            // {name:"a", params:{}}.
            if(params == null){
                params = new YSSensMap();
            }
            if(SensorUtils.isNotEmpty(absoluteOrder)){
                // Writes "pos" into the caller's own map when one was passed, changing it.
                params.put("pos", absoluteOrder);
            }
            link.put("params", params);
            yssensList.add(link);
        } catch(Throwable t) {
            SensorUtils.logException("YSSensLinkModuleCreator.addLinks", t);
        }
        return this;
    }

    public YSSensMap get() {
        try {
            // Calling get repeatedly re-puts the same list under "links", which does no harm.
            this.yssensMap.put("links", this.yssensList);
        } catch(Throwable t) {
            SensorUtils.logException("YSSensLinkModuleCreator.get", t);
        }
        return this.yssensMap;
    }

    public YSSensLinkModuleCreator setSec(String sec) {
        try {
            if(sec == null || sec.equals("")){
                return this;
            }
            // A later setSec replaces any earlier "mod" value.
            yssensMap.put("mod", sec);
        } catch(Throwable t) {
            SensorUtils.logException("YSSensLinkModuleCreator.setSec", t);
        }
        return this;
    }

    public YSSensLinkModuleCreator setSec(String sec, YSSensMap params) {
        try {
            if(sec == null || sec.equals("")){
                return this;
            }
            // A null params map stores the bare name; otherwise the name and params are nested as
            // the module value.
            if(params == null) {
                this.yssensMap.put("mod", sec);
            } else {
                YSSensMap module = new YSSensMap();
                module.put("name", sec);
                module.put("params", params);
                this.yssensMap.put("mod", module);
            }
        } catch(Throwable t) {
            SensorUtils.logException("YSSensLinkModuleCreator.setSec", t);
        }
        return this;
    }

}
