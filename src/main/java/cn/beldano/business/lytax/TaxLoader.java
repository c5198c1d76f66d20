/*
 * Reads and copies object state by reflection. superGetMethod and getKeyAndValue read named
 * declared fields as strings, and superToString dumps every declared field. superCopyIn copies
 * bean values by pairing each setter with a getter found by findGetter. Reflection errors are
 * printed and swallowed, so callers get "" or a partial result instead of an exception.
 */
package cn.beldano.business.lytax;

import cn.beldano.um3.toolKits.StringToolKit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class TaxLoader {
	public static String superGetMethod(Object obj,String property){
		try {
			Class <?>cls=obj.getClass();
			// Only fields declared on the runtime class are searched, not inherited ones. If the
			// field holds null, toString throws, the exception is caught and "" is returned.
			Field []fs=cls.getDeclaredFields();
			String mName;
			for(Field f:fs){
				mName=""+f.getName();
				if(property.equals(mName)){
					f.setAccessible(true);
					return f.get(obj).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
		
	}
	public static HashMap<String, String> getKeyAndValue(Object obj,String propertyArgs){
		HashMap<String, String>map=new HashMap<String, String>();
		if(StringToolKit.notBlank(propertyArgs)){
			// Entries are split on ";" and blank entries are skipped. For "name;;age" the map gets
			// the keys name and age, and a repeated name overwrites its own entry.
			String[]propertys=propertyArgs.split(";");
			int l=propertys.length;
			if(l>0){
				for(String property:propertys){
					if(StringToolKit.notBlank(property)){
						map.put(property, superGetMethod(obj, property));
					}
				}
			}
		}
		return map;
	}
	public static String superToString(Object obj){
		Class <?>cls=obj.getClass();
		Field []fs=cls.getDeclaredFields();
		String name=cls.getSimpleName();
		String content="["+name+"]";
		String mName;
		try {
			for(Field f:fs){
				mName=""+f.getName();
				f.setAccessible(true);
				// For a class Foo with fields a=1 and b=null this builds "[Foo],a:1,b:null". An
				// exception part way through returns what was built so far.
				content+=","+mName+":"+f.get(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ""+content;
	}
	public static void superCopyIn(Object source,Object target){
		if(source==null||target==null){
			return;
		}
		String name1=source.getClass().getSimpleName();
		String name2=target.getClass().getSimpleName();
		if(name1==null||name2==null){
			return;
		}
		// Classes are compared by simple name only.
		if(name1.equals(name2)){
			try {
				Method[]ms=source.getClass().getMethods();
				for(Method m:ms){
					String mName=m.getName();
					if(mName.contains("set")){
						int len=mName.length();
						// Strips the first three characters, so setName pairs with getName or
						// isName. The loop runs inside one try, so one failing invoke stops every
						// remaining copy.
						Method m2=findGetter(source.getClass(),mName.substring(3, len));
						if(m2!=null){
							m.invoke(target, m2.invoke(source));
						}
					}
				}
			} catch (Exception e) {
				System.out.println("coyp hava error");
				e.printStackTrace();
			}
		}else{
			System.out.println("Object must be same class!");
		}
	}
	private static Method findGetter(Class<?> cls,String suffix){
		for(String prefix:new String[]{"get","is"}){
			try {
				return cls.getMethod(prefix+suffix);
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}
	
}
