package framework.data.model;

import java.util.Hashtable;

/*
 * The attributes of a view element, by name, as the layout resource gives them.
 */
public final class AttributeMap extends Hashtable {
}
