/*
 * Names the two translation backends and maps a name string to one of them.
 */
package eps.focuspro.translation;

public enum Api {
    Deepl("deepl"),
    Google("google");

    private final String name;

    Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The match ignores case, so "DeepL" gives Deepl. Any other name, including an empty one,
     * throws IllegalArgumentException, and a null name throws NullPointerException.
     */
    public static Api from(String name) {
        if (name.equalsIgnoreCase("google")) return Google;
        else if(name.equalsIgnoreCase("deepl")) return Deepl;
        else throw new IllegalArgumentException("Unknown API name '" + name + "'");
    }

}
