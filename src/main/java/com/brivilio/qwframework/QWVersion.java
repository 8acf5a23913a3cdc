/*
 * Records a document's version identity: a creation time kept as milliseconds, a document version,
 * the assembly version that produced it and the minimum compatible assembly version. The create
 * methods stamp a new document version from the static seed, the current date, the second of the
 * day and a counter kept under a lock. The constructors take the parts from the caller and fill
 * omitted ones with defaults. Equality compares all four parts, while hashCode and compareTo use
 * only the document version. fromXml and toXml move the same four attributes to and from a DOM
 * element.
 */
package com.brivilio.qwframework;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

public final class QWVersion implements Comparable<QWVersion>
{                                                                  
    public static final int SIZE = 80;
                                                                   
    private static final String ATTR_DOCUMENT_VERSION = "DocumentVersion";                                        
    private static final String ATTR_CREATION_TIME_UTC    = "CreationTimeUtc";                                     
    private static final String ATTR_ASSEMBLY_VERSION      = "AssemblyVersion";                                
    private static final String ATTR_MINIMUM_COMPATIBLE_VERSION      = "MinimumCompatibleVersion";                                
                                                                   
    /**
     * Guards counter and prevSeconds so that concurrent create calls in the same second get
     * distinct counters.
     */
    private static Object syncObj = new Object();                  
                                 
    /**
     * Shared by every create call as the first version component; changing it affects only later
     * calls, since the int is passed into each new Version by value.
     */
    private static int seed = 0;
    /**
     * Number of create calls already seen in the current second, minus one; it is reset to 0 when
     * the second changes.
     */
    private static int counter = 0;                                
                                                                   
    /**
     * -1 never equals a second of the day, which runs from 0 to 86399, so the first create always
     * resets counter to 0.
     */
    private static int prevSeconds = -1;                           
                                                                   
    /**
     * Stored as epoch milliseconds, so the Date given to a constructor is not kept, and later
     * changes to that Date do not affect this object.
     */
    private long creationTimeUtc;                                 
    private Version documentVersion;                                 
    private Version assemblyVersion;                                 
    private Version minimumCompatibleAssemblyVersion;                                 
    
    private static Version getCurrentAssemblyVersion()
    {
        return _PackageInfo.VERSION;
    }
                                                                   
    public static QWVersion create()                    
    {                                                              
        return create(getCurrentAssemblyVersion(), new Version(0, 0, 0, 0));                                                     
    }                                                       
                                                                   
    public static QWVersion create(Version version)     
    {                                                              
        return create(version, new Version(0, 0, 0, 0));                                                     
    }                                                       
    
    /**
     * Unlike create, the constructors take the time from the caller and, when no document version
     * is given, use 1.0.0.0.
     */
    public QWVersion(Date creationTime)                                                                                      
    {                                                                                                            
        this(creationTime, new Version(1, 0, 0, 0), getCurrentAssemblyVersion(), new Version(0, 0, 0, 0));
    }                                                                                                            
                                                              
    public QWVersion(Date creationTime, Version version)                                                           
    {                                                              
        this(creationTime, version, getCurrentAssemblyVersion(), new Version(0, 0, 0, 0));
    }                                                              
                                                                   
    public QWVersion(Date creationTime, Version version, Version assemblyVersion)
    {                                                              
        this(creationTime, version, assemblyVersion, new Version(0, 0, 0, 0));
    }                                                              
    
    public QWVersion(Date creationTime, Version version, Version assemblyVersion, Version minimumCompatibleAssemblyVersion)
    {                                                              
        this.creationTimeUtc = creationTime.getTime();  
        this.documentVersion = version;                                
        this.assemblyVersion = assemblyVersion;                   
        this.minimumCompatibleAssemblyVersion = minimumCompatibleAssemblyVersion;
    }                                                              

    // The document version is built from the seed, the current date, the second of the day
    // and a counter that distinguishes versions created within the same second.
    public static QWVersion create(Version assemblyVersion, Version assemblyMinimumCompatibleVersion)
    {                                                              
        // Calendar.getInstance() captures one instant in the default time zone; date, time and the
        // creation time below all come from this same snapshot, so they agree.
        Calendar utc = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so a 7th of March gives year * 10000 + 2 * 100 + 7, whose
        // last four digits are 0207.
        int date = utc.get(Calendar.YEAR) * 10000 + utc.get(Calendar.MONTH) * 100 + utc.get(Calendar.DAY_OF_MONTH);
        // Second of the day, 0 to 86399: 01:02:03 gives 3600 + 120 + 3 = 3723.
        int time = utc.get(Calendar.HOUR_OF_DAY) * 3600 + utc.get(Calendar.MINUTE) * 60 + utc.get(Calendar.SECOND);          
                                                                   
        int counter;                                                       
        // The check and the update of counter and prevSeconds must happen together under syncObj,
        // or two threads in the same second could both see a new second and both take counter 0.
        synchronized(syncObj)                                      
        {                                                          
            // Only the second of the day is compared, so two calls in the same second get counters
            // 0 and 1, and the next second starts again at 0.
            if(time == prevSeconds)                                
                QWVersion.counter++;                               
            else                                                   
            {                                                      
                prevSeconds = time;                                
                QWVersion.counter = 0;                             
            }                                                      
                                                                   
            // Read inside the lock so this call uses the value it set, even if another call
            // changes counter right after.
            counter = QWVersion.counter;                           
        }
        
        // For example, seed 0, second 3723 and the third call in that second give Version(0, date,
        // 3723, 2).
        return new QWVersion(utc.getTime(), new Version(seed, date, time, counter), assemblyVersion, assemblyMinimumCompatibleVersion);
    }                                                                                                             
                                                                                                                  
    public Date getCreationTimeUtc() 
    { 
        // Returns a new Date on each call, so callers cannot change the stored time through it.
        return new Date(this.creationTimeUtc); 
    }                                                                                                             
                                                                                                                  
    public Version getDocumentVersion() 
    { 
        return this.documentVersion; 
    }                                                                                                             
    
    public Version getAssemblyVersion() 
    { 
        return this.assemblyVersion; 
    }                                                                                                             
    
    public Version getMinimumCompatibleAssemblyVersion()
    { 
        return this.minimumCompatibleAssemblyVersion;
    }                                                                                                             
    
    public static void setSeed(int s) 
    { 
        QWVersion.seed = s; 
    }                                                

    public static int getSeed() 
    { 
        return QWVersion.seed; 
    }                                                
    
    @Override
    public boolean equals(Object o)                                                                                        
    {                                                              
        // Two versions are equal only if the creation time and all three Version parts match;
        // Version.equals decides each part.
        boolean result = false;                                    
        if(o instanceof QWVersion)                                                
        {                                                          
            QWVersion v = (QWVersion)o;                                          
            if    
            (
                (v.creationTimeUtc == this.creationTimeUtc) &&    
                (this.documentVersion.equals(v.documentVersion)) &&
                (this.assemblyVersion.equals(v.assemblyVersion)) &&
                this.minimumCompatibleAssemblyVersion.equals(v.minimumCompatibleAssemblyVersion)
            )
				result = true;                   
        }                                                          
        return result;                                          
    }                                                                                                            
    
    @Override
    public int hashCode() 
    { 
        // Uses only the document version, which still agrees with equals because equal objects
        // share an equal document version.
        return this.documentVersion.hashCode(); 
    }
    
    @Override
    public int compareTo(QWVersion v)                                                                                           
    {                                                                   
        // A null argument sorts before any version; ordering looks only at the document version,
        // so compareTo can return 0 for objects that equals treats as different.
        return v == null ? 1 : this.documentVersion.compareTo(v.documentVersion);                 
    } 
    
    public static QWVersion fromXml(Element e)  
    {                                                               
        // The creation time attribute must hold a decimal millisecond count, as toXml writes it;
        // otherwise Long.parseLong throws NumberFormatException. Each version attribute is parsed
        // by the Version(String) constructor.
        Date date = new Date(Long.parseLong(e.getAttribute(ATTR_CREATION_TIME_UTC)));                                                      
        return new QWVersion(                                            
            date,                                               
            new Version(e.getAttribute(ATTR_DOCUMENT_VERSION)),
            new Version(e.getAttribute(ATTR_ASSEMBLY_VERSION)),
            new Version(e.getAttribute(ATTR_MINIMUM_COMPATIBLE_VERSION))
        );                                       
    }                                                                  

    public void toXml(Element e)        
    {                                                    
        // Writes the same four attribute names that fromXml reads, so an element filled here reads
        // back into an equal QWVersion as long as each Version's toString output is accepted by
        // its string constructor.
        e.setAttribute(ATTR_DOCUMENT_VERSION, this.documentVersion.toString());   
        e.setAttribute(ATTR_ASSEMBLY_VERSION, this.assemblyVersion.toString());
        e.setAttribute(ATTR_MINIMUM_COMPATIBLE_VERSION, this.minimumCompatibleAssemblyVersion.toString());
        e.setAttribute(ATTR_CREATION_TIME_UTC, Long.toString(this.creationTimeUtc));
    }                                                              
 }
