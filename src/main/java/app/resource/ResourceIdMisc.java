/*
 * Holds one mutable static layout ID, assigned when the class loads.
 */
package app.resource;

public abstract class ResourceIdMisc
{
    public static int layoutId;
    
    static {
        layoutId = 2131230960;
    }
}
