// Stand-in for the runtime library type com.galvedor.api.vs.JavaActorParam (no registry serves it).
package com.galvedor.api.vs;

import com.galvedor.Value;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ValueProp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares one custom setting of a Java action actor class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JavaActorParam {
	
	/**
	 * Kind of a setting: the property class holding it and, for the Value_* kinds, the value type.
	 */
	public enum Type {
		Boolean(BoolProp.class, null),
		String(StringProp.class, null),
		Integer(IntProp.class, null),
		Value_Boolean(ValueProp.class, Value.Type.Boolean),
		Value_Integer(ValueProp.class, Value.Type.Integer),
		Value_Double(ValueProp.class, Value.Type.Double),
		Value_String(ValueProp.class, Value.Type.String),
		Value_KString(ValueProp.class, Value.Type.KString),
		Value_LocalDate(ValueProp.class, Value.Type.LocalDate),
		Value_LocalTime(ValueProp.class, Value.Type.LocalTime),
		Value_LocalDateTime(ValueProp.class, Value.Type.LocalDateTime),
		Value_ZonedDateTime(ValueProp.class, Value.Type.ZonedDateTime);
		
		public final Class<GProp<?>> propertyClass;
		public final Value.Type valueType;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Type(Class<? extends GProp> propertyClass, Value.Type valueType) {
			this.propertyClass = (Class<GProp<?>>) (Class) propertyClass;
			this.valueType = valueType;
		}
	}
	
	String name();
	
	Type type();
	
	String prompt() default "";
	
	String tooltip() default "";
	
	String defaultInput() default "";
	
	boolean allowNull() default true;
}
