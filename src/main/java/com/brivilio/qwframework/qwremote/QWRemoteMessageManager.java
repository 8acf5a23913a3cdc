package com.brivilio.qwframework.qwremote;

import com.brivilio.qwframework.serialization.QWObjectSerializer;
import com.brivilio.qwframework.serialization.QWSerializationException;
import com.brivilio.qwframework.serialization.QWSerializerFactory;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * The default mesasge manager that is used to convert between native classes and 
 * message types represented in integers.
 */
public final class QWRemoteMessageManager
{
	/**
	 * Shared registry; separately constructed managers keep their own maps.
	 */
	public final static QWRemoteMessageManager GLOBAL = new QWRemoteMessageManager();
	
	/**
	 * One info object is stored in both maps, linking a message type, its class and its
	 * serializer.
	 */
	private static class QWRemoteMessageInfo
	{
		int msgType;
		Class<?> nativeType;
		QWObjectSerializer serializer;
		
		QWRemoteMessageInfo(int msgType, Class<?> nativeType, QWObjectSerializer serializer)
		{
			this.msgType = msgType;
			this.nativeType = nativeType;
			this.serializer = serializer;
		}
	}
	
	/**
	 * May hold several message types for one class through aliases, while nativeTypeMap holds one
	 * entry per class.
	 */
	private Hashtable<Integer, QWRemoteMessageInfo> msgTypeMap;  
	private Hashtable<Class<?>, QWRemoteMessageInfo> nativeTypeMap;
	
	public  QWRemoteMessageManager()
	{
	    this.msgTypeMap = new Hashtable<Integer, QWRemoteMessageInfo>();
	    this.nativeTypeMap = new Hashtable<Class<?>, QWRemoteMessageInfo>();
	}

	/**
	 *  Register a message type with the system to support the serialization/de-serialization.
	 *  @throws QWRemoteMessageManagerException
	 */
	public synchronized QWObjectSerializer registerRemoteMessage(Class<?> type){
		
		if (!QWRemoteMessage.class.isAssignableFrom(type)) {
            throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type %s is not derived from QWRemoteMessage.", type.getName()));
		}
		
		try {
			// Only public no-arg constructors are found; an instance is built only to read
			// getMsgType().
			Constructor<?> ci = type.getConstructor(new Class<?>[0]);
			ci.setAccessible(true);
			if (ci == null)
			{
				throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type %s does not have a default constructor.", type.getName()));
			}
	
			//get the message type info
			QWRemoteMessage inst = (QWRemoteMessage)ci.newInstance();
			//check if this message type already registered
			Integer key = inst.getMsgType();
			QWObjectSerializer serializer;
			// Re-registering the same class under the same type returns the existing serializer,
			// so registration can be repeated.
			if (msgTypeMap.containsKey(key))
			{
				//if a same msg type,but conflicted with same type, throw exception
				QWRemoteMessageInfo info = msgTypeMap.get(key);
				if (info.nativeType != type)
				{
					throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: MsgType of type %s conflicts with type %s.", info.nativeType.getName(), type.getName()));
				}
				// return the same type serializer
				serializer = info.serializer;
			}
			//check to see if this type registered before(though has different msg type) 
			else if (nativeTypeMap.containsKey(type))
			{
				QWRemoteMessageInfo info = nativeTypeMap.get(type);
				//if a same type register again,with a  different msg type, throw exception
				if (info.msgType != inst.getMsgType())
				{
					throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type %s has at least two different MsgTypes.", info.nativeType.getName()));
				}
				//return the same type serializer
				serializer = info.serializer;
			}
			else
			{
				//register this type and its msg type
				QWRemoteMessageInfo info = new QWRemoteMessageInfo(
						inst.getMsgType(), type, 
						QWSerializerFactory.getSerializer(type));
				msgTypeMap.put(info.msgType, info);
				nativeTypeMap.put(type, info);
				serializer = info.serializer;
            }
			
			return serializer;
		} catch (Exception ex) {
			// This also catches the conflict exceptions thrown above, so they reach callers
			// wrapped in a second QWRemoteMessageManagerException.
			throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type=%s, Error=%s.", type.getName(), ex.getMessage()), ex);
		}
	}
	
	/**
	 * Adds an extra message type for a class without touching nativeTypeMap, so
	 * getSerializer(Class) still uses the primary entry or registers the class through its no-arg
	 * constructor.
	 */
	public synchronized QWObjectSerializer registerRemoteMessageAlias(int msgType, Class<?> type) {
		try {
			if (!QWRemoteMessage.class.isAssignableFrom(type)) {
				throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type %s is not derived from QWRemoteMessage.", type.getName()));
			}
	
			QWObjectSerializer serializer;
			
			if (msgTypeMap.containsKey(msgType)) {
				//if a same msg type,but conflicted with same type, throw exception
				QWRemoteMessageInfo info = msgTypeMap.get(msgType);
				if (info.nativeType != type)
				{
					throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: MsgType of type %s conflicts with type %s.", info.nativeType.getName(), type.getName()));
				}
				// return the same type serializer
				serializer = info.serializer;
			} else {
				//register this type and its msg type
				QWRemoteMessageInfo info = new QWRemoteMessageInfo(
						msgType, type, 
						QWSerializerFactory.getSerializer(type));
				msgTypeMap.put(info.msgType, info);
				serializer = info.serializer;
	        }
			
			return serializer;
		} catch (QWSerializationException  ex) {
			// Only serialization failures are wrapped; the conflict exceptions above propagate
			// unchanged.
			throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type=%s, Error=%s.", type.getName(), ex.getMessage()), ex);
		}
	}
	
	/**
	 * The type is given explicitly, so no constructor is needed and classes without a no-arg
	 * constructor can register.
	 */
	public synchronized QWObjectSerializer registerRemoteMessage(int msgType, Class<?> type) {
		try {
			if (!QWRemoteMessage.class.isAssignableFrom(type)) {
				throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type %s is not derived from QWRemoteMessage.", type.getName()));
			}
	
			QWObjectSerializer serializer;
			if (msgTypeMap.containsKey(msgType)) {
				//if a same msg type,but conflicted with same type, throw exception
				QWRemoteMessageInfo info = msgTypeMap.get(msgType);
				if (info.nativeType != type)
				{
					throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: MsgType of type %s conflicts with type %s.", info.nativeType.getName(), type.getName()));
				}
				// return the same type serializer
				serializer = info.serializer;
			} else if (nativeTypeMap.containsKey(type)) {
				//check to see if this type registered before(though has different msg type) 
				QWRemoteMessageInfo info = nativeTypeMap.get(type);
				if (info.msgType != msgType) {
					throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type %s has at least two different MsgTypes.", info.nativeType.getName()));
				}
				//return the same type serializer
				serializer = info.serializer;
			} else {
				//register this type and its msg type
				QWRemoteMessageInfo info = new QWRemoteMessageInfo(
						msgType, type, 
						QWSerializerFactory.getSerializer(type));
				msgTypeMap.put(info.msgType, info);
				nativeTypeMap.put(type, info);
				serializer = info.serializer;
	        }
			
			return serializer;
		} catch (QWSerializationException  ex) {
			throw new QWRemoteMessageManagerException(String.format("QWRemoteManager.RegisterRemoteMessage: Type=%s, Error=%s.", type.getName(), ex.getMessage()), ex);
		}
	}

	// Get the serializer for this message type.
	public QWObjectSerializer getSerializer(int msgType) {
		// Returns null for unknown types; the sessions turn that into an IOException.
		QWRemoteMessageInfo info = msgTypeMap.get(msgType);
		return (info == null ? null : info.serializer);
	}
	
	public QWObjectSerializer getSerializer(Class<?> type) {
		QWRemoteMessageInfo info = nativeTypeMap.get(type);
		if (info == null) {
			// Unknown classes are registered on first lookup, which may throw
			// QWRemoteMessageManagerException.
			return registerRemoteMessage(type);
		} else {
			return info.serializer;
		}
	}
}
