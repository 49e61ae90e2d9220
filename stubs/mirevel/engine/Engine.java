/*
 * Stand-in for the transaction engine's call of a component, which can't be had here: args[0]
 * names the class and args[1] the @Named function. Each @Named parameter takes the context's value
 * of that name (null when absent), and the returned code is printed.
 */
package mirevel.engine;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.inject.Named;

import mirevel.engine.context.Etf;

public class Engine
{
	public static void main(String[] args) throws Exception
	{
		for (Method method : Class.forName(args[0]).getMethods())
		{
			Named function = method.getAnnotation(Named.class);
			if (function == null || !function.value().equals(args[1]) || !Modifier.isStatic(method.getModifiers()))
				continue;
			Annotation[][] annotations = method.getParameterAnnotations();
			Object[] values = new Object[annotations.length];
			for (int i = 0; i < annotations.length; i++)
				for (Annotation annotation : annotations[i])
					if (annotation instanceof Named)
						values[i] = Etf.getChildValue(((Named) annotation).value());
			System.out.println(method.invoke(null, values));
			return;
		}
		throw new NoSuchMethodException(args[0] + "." + args[1]);
	}
}
