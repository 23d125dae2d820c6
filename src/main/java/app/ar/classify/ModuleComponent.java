package app.ar.classify;

/**
 * One module file as the component records list it: name, version, hash and type (0 core, from
 * ModuleConstants.ABI_COUNT on a native-library file for ABI index type % ABI_COUNT).
 */
public class ModuleComponent {
    public String name;
    public int version;
    public String hash;
    public int type;
}
