package br.com.meldaria.f1.core;

import groovy.lang.Closure;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Possibilita a resolução de chamadas de métodos de mesmo nome que recebem argumentos com diferença apenas no tipo. 
 * A versão do método é escolhida pela quantidade e pelos tipos dos argumentos recebidos.
 */
@SuppressWarnings("rawtypes")
public class MethodCaller extends Closure<Object> {

	/* Checa se uma chamada a um método foi previamente preparada. */
	private boolean prepared;
	/* Quando há apenas um método com a assinatura não é preciso resolver qual versão chamar. */
	private MethodInfo unique;
	/* Objeto sobre o qual os métodos são invocados. */
	private Object instanceOwner;
	/* Cache das resoluções feitas pelas assinaturas dos argumentos. */
	private Map<String, MethodInfo> resolvedCacheByArgTypes = new HashMap<String, MethodInfo>();
	/**
	 * Supplies the result caches and the log; calls fail if it is null, since methodInvocation
	 * always writes to fi.getCurLog().
	 */
	private FormulaInterpreter fi;
	
	public MethodCaller(Object instanceOwner, FormulaInterpreter fi) {
		super(null);
		this.instanceOwner = instanceOwner;
		this.fi = fi;
	}
	
	private static void trace(String text) {
		System.out.println("[F1 trace] " + text );
	}

	/** Métodos mapeados pode ter um esquema de cache. */
	public static class MethodInfo {
		/* Nivel de cache */
		public static enum CacheLevel {/** Sem cache. */ NONE(0), /** Cache de contexto. */CONTEXT(1), /** Cache global. */ GLOBAL(2);
			private final int value;
			private CacheLevel(int value){ this.value = value; }
			public int getValue() { return value; }
		}
		/* Referencia ao método original. */
		Method m;
		CacheLevel cacheType;
	}
	
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	/** Configura o cache de resultado de um método. */
	public @interface MethodCacheable {
		/** Nível de cache do método. Valor padrão GLOBAL. */
		MethodInfo.CacheLevel cacheLevel() default MethodInfo.CacheLevel.GLOBAL;	
	}
	
	/* Mapa de chave para os métodos usando a assinatura de seus argumentos. */
	private Map<String, MethodInfo> bySignature = new HashMap<String, MethodInfo>();
	/* Mapa para os métodos organizados pela quantidade de argumentos. */
	private Map<Integer, Object> byArgsCount = new HashMap<Integer, Object>();
	
	private String baseName;
	private static final Object[] EMPTY_VECTOR = new Object[] {};
	
	/** Adiciona um método a relação de métodos resolvíveis. Apenas métodos com mesmo 
	 * nome podem usar essa classe.
	 */
	public void addMethod(Method m) {
		// Every method added must have the same name; the first one sets it.
		if (baseName == null) baseName = m.getName();
		else if (!baseName.equals(m.getName())) throw new IllegalStateException("Apenas métodos com mesmo nome podem ser usados por instância de " + getClass().getName());
		/* Criar uma chave para os tipos de argumento. */
		StringBuffer sb = new StringBuffer();
		Class[] parameterTypes = m.getParameterTypes();
		
		for (Class c : parameterTypes) {
			if (sb.length() > 0) sb.append(",");
			// Primitive types are keyed by their wrapper so that a call with Integer finds a
			// method taking int. char and byte stay primitive and never match a runtime argument
			// class.
			sb.append(getWrapperType(c).getName());
		}

		MethodInfo mi = new MethodInfo();
		mi.m = m;

		if (m.isAnnotationPresent(MethodCacheable.class)) { 
			if (m.getAnnotation(MethodCacheable.class).cacheLevel() == MethodInfo.CacheLevel.CONTEXT) mi.cacheType = MethodInfo.CacheLevel.CONTEXT;
			else mi.cacheType = MethodInfo.CacheLevel.GLOBAL;
		}
		else mi.cacheType = MethodInfo.CacheLevel.NONE;
		
		bySignature.put(sb.toString(), mi);
		
		/* Separar métodos pela quantidade de parâmetros. */
		Object obj = byArgsCount.get(parameterTypes.length);
		
		// Holds a single MethodInfo until a second method with the same argument count arrives,
		// then switches to a list.
		if (obj == null) byArgsCount.put(parameterTypes.length, mi);
		else if (obj instanceof Collection){
			((Collection)obj).add(mi);
		}else {
			/* About to switch to a collection */
			Collection lis = new ArrayList();
			lis.add(obj);
			lis.add(mi);
			byArgsCount.put(parameterTypes.length, lis);	
		}
		
	}
	
	private Class getWrapperType(Class c) {
		if (!c.isPrimitive()) return c;
		
		if (c.equals(int.class)) return Integer.class;
		if (c.equals(long.class)) return Long.class;
		if (c.equals(short.class)) return Short.class;
		if (c.equals(double.class)) return Double.class;
		if (c.equals(float.class)) return Float.class;
		if (c.equals(boolean.class)) return Boolean.class;
		
		return c;
	}
	
	private static final Object NULL_REFERENCE = new Object();
	private Object normalizeAndInvoke(MethodInfo mi, Object o , Object ... facts) throws Exception {
		Class[] parameterTypes = mi.m.getParameterTypes();
		if (parameterTypes != null && facts != null && parameterTypes.length != facts.length) {
			throw new IllegalStateException("Método '" + mi.m.toString() + "' sendo chamado com " + buildArgumentsSignature(facts) + " " +facts.toString());
		}

		/* Normalizar os tipos. */
		int index = 0;
		for (Class c : parameterTypes) {
			// BigDecimal arguments are converted to the primitive type of the parameter. A null
			// argument for a primitive or Number parameter becomes zero of that type, so a BigDecimal
			// parameter given null receives BigDecimal.ZERO.
			if (c.isPrimitive() || (Number.class.isAssignableFrom(c) && !(facts[index] instanceof BigDecimal))) {

				if (facts[index] == null) facts[index] = BigDecimal.ZERO;
				
				if (facts[index] instanceof BigDecimal) {
					BigDecimal v = (BigDecimal)facts[index];
					// Narrowing drops the fraction and may overflow: 2.9 becomes 2 for int.
					if (getWrapperType(c).equals(Integer.class)) { facts[index] = v.intValue(); }
					else if (getWrapperType(c).equals(Long.class)) { facts[index] = v.longValue(); }
					else if (getWrapperType(c).equals(Short.class)) { facts[index] = v.shortValue(); }
					else if (getWrapperType(c).equals(Double.class)) { facts[index] = v.doubleValue(); }
					else if (getWrapperType(c).equals(Float.class)) { facts[index] = v.floatValue(); }
				}
			}
			index++;
		}
		try {
			Object result = null;
			
			if (mi.cacheType == MethodInfo.CacheLevel.NONE) {
				result = methodInvocation(o, mi.m, facts);
			}else {
				StringBuilder key = new StringBuilder();
				
				// The cache key is the method with its parameter types plus each argument's toString,
				// so overloads given arguments with the same text do not share an entry.
				key.append(mi.m.toString() + ":");
				for (int i = 0; i < facts.length; i++) {
					Object f = facts[i];
					if (i > 0) key.append(":");
					key.append(f == null ? "null" : f.toString());
				}
			
				String keystr = key.toString();
				
				if (mi.cacheType == MethodInfo.CacheLevel.CONTEXT) {
					
					result = fi.getCache().getContext(keystr);
					
					if (result != null) {
						if (fi.isTraceEnabled()) trace("method from context cache: " + mi.m.toString() + ", result: " + result);
					}else {
						result = methodInvocation(o, mi.m, facts);
						// A null result is stored as a marker so the cache can tell a stored null
						// apart from a missing entry and skip calling the method again.
						if (result == null) result = NULL_REFERENCE;
						fi.getCache().putContext(keystr, result);
					}	
				}else {
					
					result = fi.getCache().getGlobal(keystr);
					
					if (result != null) {
						if (fi.isTraceEnabled()) trace("method from global cache: " + mi.m.toString() + ", result: " + result);
					}else {
						result = methodInvocation(o, mi.m, facts);
						if (result == null) result = NULL_REFERENCE;
						fi.getCache().putGlobal(keystr, result);
					}	
				}
				result = result == NULL_REFERENCE ? null : result;
			}
			
			return result;
		}catch(Exception e) {
			System.out.println("Erro ao chamar método " + mi.m.toString() + " com argumentos " + buildArgumentsSignature(facts) + " " + facts.toString());
			throw e;
		}
	}
	
	private Object methodInvocation(Object o,  Method m, Object[] facts) throws Exception {
		long timeBegin = 0;
		if (fi.isTraceEnabled()) timeBegin = System.currentTimeMillis();
		
		Object result = m.invoke(o, facts);
		
		if (fi.isTraceEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("Method call -> ").append(m.toString());
			/* Tempo de execução da chamada. */
			sb.append( " time: " + (System.currentTimeMillis() - timeBegin) + " (ms)");
			for (int i = 0; i < facts.length; i++) {
				sb.append("\narg[").append(i).append("] = ").append(facts[i]);
			}
			sb.append("\nresult: ").append(result);
			trace(sb.toString());
		}
		
		PayrollLogEntry.LogMethodInfo mif = new PayrollLogEntry.LogMethodInfo(m.getName());
		if (facts != null && facts.length > 0) {
			for (int i = 0; i < facts.length; i++) {
				mif.addArgument(facts[i] != null ? facts[i].toString() : "null");
			}
		}
		mif.setResult(result != null ? result.toString() : "null");
		// Every invocation is logged, including those made to fill the caches; results found in a
		// cache are not logged.
		fi.getCurLog().addMethod(mif);
		return result;
	}
	
	 /** Método que combina os métodos mapeados de acordo com os argumentos. */
		@Override
		public Object call(Object ... facts) {
			try {
				// Methods must all be added before the first call; ones added later never replace
				// the unique choice.
				if (!prepared) prepare();
				
				/* Se a classe é associada a apenas uma versão do método então otimizar a chamada. */
				if (unique != null) {
					// With one method there is no count check here; a wrong argument count fails
					// in normalizeAndInvoke.
					return normalizeAndInvoke(unique, instanceOwner, facts);
				}
				if (facts == null) facts = EMPTY_VECTOR;
				
				Object methodInfo = byArgsCount.get(facts.length);
	
				if (methodInfo == null) {
					throw new IllegalStateException("Método '" + baseName + "' com " + facts.length + " argumentos não encontrado.\n"  +"' sendo chamado com " + buildArgumentsSignature(facts) + " " +facts.toString());
				}
				
				/* Com mais de um método para a quantidade de argumentos é preciso procurar pelo método na coleção. */
				if (methodInfo instanceof MethodInfo) return normalizeAndInvoke((MethodInfo)methodInfo, instanceOwner, facts);
				
				 String afactsSignature = buildArgumentsSignature(facts);
				
				 boolean resolved = false;
				 
				 // The signature uses runtime class names, so it matches bySignature only when the
				 // arguments are exactly of the declared wrapper types; otherwise the loop below
				 // compares each parameter.
				 MethodInfo candidate = resolvedCacheByArgTypes.get( afactsSignature);
				 if (candidate == null) candidate = bySignature.get(afactsSignature);
				 
				if (candidate == null) {
					/* Procura pelo método de melhores candidados. */
					loop: for (MethodInfo mi : (Collection<MethodInfo>)methodInfo) {

						   Class[] parameterTypes = mi.m.getParameterTypes();
						   for (int i = 0; i < parameterTypes.length; i++) {
							   // A null argument fits any parameter, so the first method in
							   // insertion order wins. Example: calling with one null picks the
							   // first one-argument method added.
							   if (facts[i] == null) continue;
							   /*   winner = true se: os wrappers são compatíveis ou o parâmetro é primitivo 
							    *   (exceto boolean, char e byte) e o argumento é BigDecimal.
								* */
							   boolean winner = getWrapperType(parameterTypes[i]).isAssignableFrom(facts[i].getClass()) 
									            || (parameterTypes[i].isPrimitive() 
									            	&& (!parameterTypes[i].equals(boolean.class) && !parameterTypes[i].equals(char.class) && !parameterTypes[i].equals(byte.class))
									            	&& facts[i] instanceof BigDecimal );
							   if (!winner) 
								   continue loop;
						   }
						   resolved = true;
						   candidate = mi;
						   break;
					   }
				}
				
				if (candidate != null) {
					// Only results from the loop are stored; exact signature matches are already
					// in bySignature.
					if (resolved && !resolvedCacheByArgTypes.containsKey(afactsSignature)) {
						resolvedCacheByArgTypes.put(afactsSignature, candidate);
					}
					return normalizeAndInvoke(candidate, instanceOwner, facts);
				}
				throw new IllegalStateException("Método '" + baseName + "' com argumentos " + afactsSignature + " não encontrado." + facts.toString());
			
			}catch(Exception e) {
				// Checked exceptions from reflection are wrapped, since call cannot throw them.
				if (e instanceof RuntimeException) throw (RuntimeException)e;
				throw new IllegalStateException(e);
			} 
		}

	private void prepare() {
		if (bySignature.size() == 1) unique = bySignature.values().iterator().next();
		prepared = true;
	}

	/* Cria uma chave associada ao método usando seus argumentos.*/
	private String buildArgumentsSignature(Object[] facts) {
		StringBuffer sb = new StringBuffer();
		for (Object a : facts) {
			if (sb.length() > 0) sb.append(",");
			if (a == null) sb.append("null");
			else sb.append(a.getClass().getName());
		}
		
		return sb.toString();
	}
	
	public static void main(String[] args) throws Exception {
		Method m = Mine.class.getMethod("xpto", new Class[] { int.class });
		Method m1 = Mine.class.getMethod("xpto", new Class[] { String.class });
		Method m2 = Mine.class.getMethod("xpto", new Class[] { Date.class });
		Method m3 = Mine.class.getMethod("xpto", new Class[] { Date.class, String.class });
		Method m4 = Mine.class.getMethod("xpto", new Class[] { Date.class, int.class });
		Mine mine = new Mine();
		
		FormulaInterpreter fi = new FormulaInterpreter("main");
		/* eval abre a entrada de log em que as chamadas são registradas. */
		fi.eval("0");
		MethodCaller mc = new MethodCaller(mine, fi );
		mc.addMethod(m);
		mc.addMethod(m1);
		mc.addMethod(m2);
		mc.addMethod(m3);
		mc.addMethod(m4);
		mc.call(new Object[] { null } );
		mc.call(BigDecimal.ONE);
	}
	
	public static class Mine {
			public void xpto(String a) { System.out.println("xpto(String) = " + a);} 
			public void xpto(int value) { System.out.println("xpto(int) = " + value); }
			public void xpto(Date value) { System.out.println("xpto(Date) = " + value); }
			public void xpto(Date value, String def) { System.out.println("xpto(Date,String) = " + value + "," + def); }
			public void xpto(Date value, int def) { System.out.println("xpto(Date,int) = " + value + "," + def); }
		}

}
