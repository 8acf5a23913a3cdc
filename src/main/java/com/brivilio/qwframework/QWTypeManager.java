/*
 * Keeps a process-wide map from type names to classes, and getType looks a name up in it. Each
 * class is registered under its full Java name and under every non-blank alias in its QWTypeAlias
 * annotation. The static block registers the three log message classes before any lookup runs.
 */
package com.brivilio.qwframework;

import com.brivilio.qwframework.remotemessages.logging.DefaultLogMessage;
import com.brivilio.qwframework.remotemessages.logging.RemoteSessionMessage;
import com.brivilio.qwframework.remotemessages.logging.UnknownLogMessage;

import java.util.Hashtable;

public final class QWTypeManager 
{
    static Hashtable<String, Class<?>> typeNameMap;
    
    static 
    {
        typeNameMap = new Hashtable<String, Class<?>>();
        //
        // Register the built-in types so they can be looked up by name.
        //
        addType(DefaultLogMessage.class);
        addType(RemoteSessionMessage.class);
        addType(UnknownLogMessage.class);
    }

    public static synchronized void addType(Class<?> type)
    {
        typeNameMap.put(type.getName(), type);
        QWTypeAlias alias = type.getAnnotation(QWTypeAlias.class);
        if(alias != null)
        {
            // "A; B;" splits into "A" and " B"; trimming and skipping empty pieces registers just
            // A and B, and a name already in the map is overwritten by the newer class.
            String[] data = alias.type().split(";");
            for(String cur : data)
            {
                cur = cur.trim();
                if(cur.length() > 0)
                    typeNameMap.put(cur, type);
            }
        }
    }

    public static synchronized Class<?> getType(String name)
    {
        return typeNameMap.get(name);
    }
    
    public static boolean containsType(Class<?> type)
    {
        return typeNameMap.containsValue(type);
    }
}
