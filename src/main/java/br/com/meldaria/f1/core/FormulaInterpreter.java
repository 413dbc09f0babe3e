/*
 * Turns formula text into Groovy scripts and evaluates them by name against one binding of
 * variables, data providers and registered Java methods. evalFormula fetches a formula from the
 * IFormulaProvider and gets a compiled script through two caches, one static and shared by all
 * interpreters and one per instance. It runs the script and keeps the numeric result in
 * formulaValuesCache for reuse. Scripts read data through GlobalVariablesProvider and
 * ComplexTypeWrapper, which reload from their providers after changeContextParameters bumps
 * currentContextFlag. setFormulaProvider must be called before any evaluation, and the running
 * interpreter is published to its thread through a ThreadLocal while a formula executes.
 */
package br.com.meldaria.f1.core;

import br.com.meldaria.f1.exceptions.CalculationMustDieException;
import br.com.meldaria.f1.exceptions.LockedBaseException;

import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class FormulaInterpreter {

    /**
     * Compiled script classes shared by every interpreter in the JVM, keyed by domain, formula id
     * and alteration timestamp joined with "@". buildCompiledFormula reads and writes it inside a
     * block synchronized on this map.
     */
    private static ConcurrentHashMap<String, CompiledScript> sharedFormulaClassCache = new ConcurrentHashMap<String, CompiledScript>(100);
    /**
     * Holds the interpreter whose formula is running on this thread so getCurrentInterpreter can
     * reach it; it is set on entry to evalFormula and evalFormulaVEvento and removed only by the
     * outermost of nested calls.
     */
    private static ThreadLocal<FormulaInterpreter> currentInstance = new ThreadLocal<FormulaInterpreter>();

    /**
     * Binding given to every script instance this interpreter creates; setVariable and
     * addDataProvider store names upper-cased, and "__global" maps to the provider that rewritten
     * formula variables go through.
     */
    private FolhaBinding globalBinding = new FolhaBinding();
    private IFormulaProvider formulaProvider;
    private ISimpleTypeProvider simpleTypeProvider;
    private String domainId;

    /**
     * Arguments passed to the data providers' getValues; changeContextParameters merges into this
     * map, so a key not passed again keeps its previous value.
     */
    private Map<String, Object> contextValues = new HashMap<String, Object>();

    /**
     * Results of evaluated formulas by name; cleared on every context change and read by
     * evalFormula, evalFormulaVEvento and getFormulaValue.
     */
    private Map<String, Number> formulaValuesCache = new HashMap<String, Number>();

    /**
     * Names of the formulas being evaluated, innermost on top; evalFormula uses it to detect
     * circular references.
     */
    private Stack<String> executeStack = new Stack<String>();

    /**
     * Counter bumped on each context change; the wrappers and GlobalVariablesProvider compare
     * their own copy with it to decide whether to reload.
     */
    private int currentContextFlag = 0;
    /**
     * Maps each upper-cased field name of every registered data provider to its wrapper, so a bare
     * field name in a formula resolves without its provider prefix; when two providers share a
     * field name, the later registration wins.
     */
    private Map<String, ComplexTypeWrapper> complexTypeByField = new HashMap<String, FormulaInterpreter.ComplexTypeWrapper>();

    private boolean initialized;

    /**
     * Per-instance compiled formulas keyed by formula id only, each holding a script bound to this
     * interpreter's binding; once an id is here, buildCompiledFormula returns it without
     * consulting the shared cache or the timestamp.
     */
    private Map<String, CompiledFormula> localCompiledFormulaCache = new HashMap<String, CompiledFormula>(1000);
    private ParseFormulaSnk parseFormulaSnk = new ParseFormulaSnk();

    private IFormulaPreProcesser formulaPreProcesser;

    /**
     * Extra caches for callers; the context part is emptied on every context change, the global
     * part never by this class.
     */
    private InterpreterCache cache = new InterpreterCache();

    /**
     * When false, evalFormula runs the script even if a cached value exists;
     * evalFormulaIgnoringCache switches it off for the span of one call.
     */
    private boolean useCachedValues = true;

    /**
     * Chooses between returning 0 and throwing when the provider has no formula of the requested
     * name.
     */
    private boolean zeroWhenFormulaDoNotExists = true;

    /**
     * Groovy source with a "${formula.body}" placeholder, loaded once at class initialization, so
     * a failure in loadTemplate makes the class unusable.
     */
    private static String scriptTemplate = loadTemplate();

    private boolean traceEnabled;
    /**
     * Log entry of the formula being evaluated; variable reads from scripts append to whichever
     * entry is current, so a nested evalFormula replaces it for the rest of the outer formula too.
     */
    private PayrollLogEntry curLogEntry;

    private static String loadTemplate() {

        // The template is looked up next to this class; when the resource is absent, an inline
        // template is used that wraps the body in an execute() method and first lets
        // java.util.Date be multiplied by a Number, keeping the Timestamp and sql Date subtypes.
        try (InputStream is = FormulaInterpreter.class.getResourceAsStream("basicScriptBody.js")) {

            if (is == null) {
                return "Object execute(){\r\n" + "	java.util.Date.metaClass.multiply << { Number n -> \r\n" + "	     long l = delegate.getTime() * n;\r\n"
                        + "	     \r\n" + "	     if( delegate instanceof java.sql.Timestamp ){\r\n" + "	        return new java.sql.Timestamp(l);\r\n"
                        + "	     }else if( delegate instanceof java.sql.Date ){\r\n" + "	     	return new java.sql.Date(l);\r\n" + "	     }\r\n"
                        + "	     \r\n" + "	     return new java.util.Date(l);\r\n" + "	}\r\n" + "	\r\n" + "	${formula.body}\r\n" + "}";
            }

            // Each chunk is decoded on its own, which works because ISO-8859-1 maps every byte to
            // exactly one character, so a chunk boundary never splits a character.
            byte[] buf = new byte[1024];
            StringBuffer sb = new StringBuffer();

            int readed;
            while ((readed = is.read(buf)) > 0) {
                sb.append(new String(buf, 0, readed, "ISO-8859-1"));
            }

            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Erro ao carregar template");
        }

    }

    /**
     * Wires the binding back to this interpreter and registers the "__global" variable that
     * rewritten formulas use; formulaProvider still has to be set before evaluation.
     */
    public FormulaInterpreter(String domainId) {
        this.domainId = domainId;
        this.globalBinding.setFormulaInterpreter(this);
        globalBinding.setVariable("__global", new GlobalVariablesProvider());
    }

    /**
     * Registers the provider as volatile, so its data reloads after each context change.
     */
    public void addDataProvider(final String name, final IComplexTypeProvider dataProvider) {
        addDataProvider(name, dataProvider, true);
    }

    /**
     * The provider becomes a binding variable under its upper-cased name, so "func" is read in
     * formulas as FUNC followed by a field, and its fields are also reachable bare through
     * complexTypeByField.
     */
    public void addDataProvider(final String name, final IComplexTypeProvider dataProvider, boolean isVolatile) {
        globalBinding.setVariable(name.toUpperCase(), buildTypeWrapper(dataProvider, isVolatile, name));
    }

    public InterpreterCache getCache() {
        return cache;
    }

    /**
     * Builds the index from upper-cased field name to position in the array returned by getValues;
     * for example, fields nome and salario give NOME→0 and SALARIO→1. The forceRefresh argument
     * becomes the wrapper's isVolatile flag.
     */
    private ComplexTypeWrapper buildTypeWrapper(IComplexTypeProvider dataProvider, boolean forceRefresh, String domain) {
        ComplexTypeWrapper wrapper = new ComplexTypeWrapper();
        wrapper.delegate = dataProvider;
        wrapper.isVolatile = forceRefresh;
        wrapper.fields = dataProvider.getFields();
        wrapper.setDomain(domain);

        int fieldIdx = 0;
        for (IComplexTypeProvider.IField field : wrapper.fields) {
            wrapper.fieldIndexes.put(field.getName().toUpperCase(), fieldIdx++);
            complexTypeByField.put(field.getName().toUpperCase(), wrapper);
        }
        return wrapper;
    }

    public void setVariable(String name, Object value) {
        globalBinding.setVariable(name.toUpperCase(), value);
    }

    /**
     * Reads a binding variable by upper-cased name and, while a log entry exists, records its
     * toString under the name prefixed with "&".
     */
    public Object getVariable(String name) {
        Object var = globalBinding.getVariable(name.toUpperCase());
        if(curLogEntry!=null){
            curLogEntry.addVariable(new PayrollLogEntry.LogVarInfo("&"+name, var.toString()));
        }
        return var;
    }

    /**
     * Merges the arguments into contextValues, then invalidates what was derived from the old
     * context: formula results, the InterpreterCache context map and, through the incremented
     * currentContextFlag, data held by volatile wrappers and volatile simple variables.
     */
    public void changeContextParameters(Map<String, Object> args) {
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            contextValues.put(arg.getKey(), arg.getValue());
        }
        formulaValuesCache.clear();
        cache.clearContext();
        currentContextFlag++;
    }

    public Object getContextParameter(String name) {
        return contextValues.get(name);
    }

    /**
     * Array form of the map version; names[i] pairs with values[i], and a duplicate name keeps its
     * last value.
     */
    public void changeContextParameters(String names[], Object values[]) {
        if (names.length != values.length) {
            throw new IllegalStateException("changeContextParameters: nomes e valores devem possuir a mesma largura");
        }

        Map<String, Object> cargs = new HashMap<String, Object>();

        for (int i = 0; i < names.length; i++) {
            cargs.put(names[i], values[i]);
        }

        changeContextParameters(cargs);
    }

    /**
     * The flag is instance-wide, so formulas this one calls while running also skip cached values;
     * finally restores the previous setting even when evaluation throws.
     */
    public Number evalFormulaIgnoringCache(String name, boolean exec) throws Exception {
        boolean pUseCachedValues = useCachedValues;
        try {
            useCachedValues = false;
            return evalFormula(name, exec);
        } finally {
            useCachedValues = pUseCachedValues;
        }
    }

    /**
     * The exec flag only matters when the name already has a cached value: with exec true the new
     * result is added to it, otherwise it replaces it.
     */
    public Number evalFormula(String name, boolean exec) throws Exception {

        checkInitialized();

        // A formula that asks for itself while it is on top of the stack gets 0; a longer loop
        // such as A → B → A finds A below B and throws after printing the stack.
        if (executeStack.contains(name)) {
            if (executeStack.peek().equals(name)) {
                return 0;
            }
            System.out.println("dump da pilha de execução de fórmulas:" + name + ": " + executeStack);
            throw new IllegalStateException("Dependência circular para fórmula:" + name);
        }

        // Only the outermost evaluation on this thread finds no current interpreter, so only it
        // clears the ThreadLocal in finally; nested calls leave it in place.
        boolean localInstance = FormulaInterpreter.currentInstance.get() == null;

        try {

            executeStack.push(name);
            FormulaInterpreter.currentInstance.set(this);

            Number ret;
            // The name is pushed before this lookup, so the pop in finally stays balanced on the
            // early returns below.
            CompiledFormula baseFormula = getCompiledFormula(name);

            if (baseFormula == null) {
                if (zeroWhenFormulaDoNotExists) {
                    return 0;
                } else {
                    throw new IllegalStateException("Formula não existe: '" + name + "' para o domínio '" + domainId + "'");
                }
            }

            // Volatile formulas are always re-executed; others reuse a cached value unless caching
            // is switched off.
            if (useCachedValues && !baseFormula.baseFormula.isVolatile() && formulaValuesCache.containsKey(name)) {
                Number cachedValue = formulaValuesCache.get(name);
                if (traceEnabled) {
                    trace("get formula from cache: " + name + " -> value: " + cachedValue);
                }
                ret = cachedValue;
            } else {
                // Names starting with "I_" are logged without that prefix, e.g. "I_BASE" is logged
                // as "BASE".
                this.curLogEntry = new PayrollLogEntry(name.startsWith("I_")? name.substring(2) : name);
                this.curLogEntry.setFormula(baseFormula.getText());
                this.curLogEntry.setCodForm(name);

                ret = doExecute(baseFormula);

                // Example: a cached 100 and a new result of 50 with exec true store 150.0 as a
                // Double, while the method still returns 50.
                if (exec && formulaValuesCache.containsKey(name)) {
                    Double result = formulaValuesCache.get(name).doubleValue() + ret.doubleValue(); //significa que está acumulando valor de outra formula
                    formulaValuesCache.put(name, result);
                } else {
                    formulaValuesCache.put(name, ret);
                }
            }

            return ret;
        } finally {
            executeStack.pop();
            if (localInstance) {
                FormulaInterpreter.currentInstance.remove();
            }
        }

    }

    /**
     * Starts a log entry for the named formula without running it, named as in evalFormula;
     * nothing changes when the formula is unknown.
     */
    public void createNewLogEntry(String name){
        CompiledFormula baseFormula = getCompiledFormula(name);

        if (baseFormula != null) {
            this.curLogEntry = new PayrollLogEntry(name.startsWith("I_")? name.substring(2) : name);
            this.curLogEntry.setFormula(baseFormula.getText());
            this.curLogEntry.setCodForm(name);
        }
    }

    public PayrollLogEntry getCurLog(){
        return this.curLogEntry;
    }

    /**
     * Seeds a result so that later cached reads of this name return it instead of running the
     * formula; the next context change discards it.
     */
    public void addFormulaCache(String name, BigDecimal value){
        this.formulaValuesCache.put(name, value);
    }

    /**
     * When not mandatory, the formula is never run: the cached value or zero is returned. When
     * mandatory, it always runs, with no cache read and no circular-reference check.
     */
    public Number evalFormulaVEvento(String name, boolean mandatory) throws Exception {

        if (!mandatory) {
            if (formulaValuesCache.containsKey(name)) {

                Number cachedValue = formulaValuesCache.get(name);
                if (traceEnabled) {
                    trace("get formula from cache: " + name + " -> value: " + cachedValue);
                }
                return cachedValue;
            }
            return BigDecimal.ZERO;
        }

        checkInitialized();
        boolean localInstance = FormulaInterpreter.currentInstance.get() == null;

        try {
            executeStack.push(name);
            FormulaInterpreter.currentInstance.set(this);
            CompiledFormula baseFormula = getCompiledFormula(name);

            if (baseFormula == null) {
                if (zeroWhenFormulaDoNotExists) {
                    return 0;
                } else {
                    throw new IllegalStateException("Formula não existe: '" + name + "' para o domínio '" + domainId + "'");
                }
            }

            Number ret = doExecute(baseFormula);
            // Names starting with "F_" are run but not cached here, so a later non-mandatory call
            // returns only a value stored by another path, or zero.
            if(!name.startsWith("F_")){
                formulaValuesCache.put(name, ret);
            }
            return ret;
        } finally {
            executeStack.pop();
            if (localInstance) {
                FormulaInterpreter.currentInstance.remove();
            }
        }
    }

    /**
     * Wraps CompiledFormula.execute with optional trace lines and timing, then passes the value
     * through normalizeReturn.
     */
    private Number doExecute(CompiledFormula baseFormula) throws Exception {
        String name = baseFormula.baseFormula.getId();

        long startTs = 0;
        if (traceEnabled) {
            trace(">> start of formula eval: " + name);
            startTs = System.currentTimeMillis();
        }

        Number ret = normalizeReturn(name, baseFormula.execute());

        if (traceEnabled) {
            trace("<< end of formula eval: " + name + " -> result: " + ret + ", time: " + (System.currentTimeMillis() - startTs) + " (ms)");
        }

        return ret;
    }

    /**
     * Null stays null and numbers pass through; anything else is parsed from its string form, e.g.
     * the string "12.50" becomes BigDecimal 12.50, and unparsable text raises
     * IllegalStateException naming the formula.
     */
    private Number normalizeReturn(String id, Object object) {
        if (object == null || (object instanceof Number)) {
            return (Number) object;
        } else {
            try {
                return new BigDecimal(object.toString());
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Não foi possível converter o resultado da fórmula '" + id + "' em um número válido: " + object, e);
            }
        }
    }

    public static FormulaInterpreter getCurrentInterpreter() {
        return currentInstance.get();
    }

    /**
     * Returns null when the provider has no such formula; callers turn that into 0 or an
     * exception.
     */
    public CompiledFormula getCompiledFormula(String name) {

        IFormulaProvider.Formula baseFormula = formulaProvider.getFormula(name);
        if (baseFormula == null) {
            return null;
        }

        return buildCompiledFormula(baseFormula);
    }

    /**
     * Any failure while compiling or instantiating is rethrown as IllegalStateException naming the
     * domain and formula id.
     */
    private CompiledFormula buildCompiledFormula(IFormulaProvider.Formula baseFormula) {
        try {

            CompiledFormula retorno = localCompiledFormulaCache.get(baseFormula.getId());
            if (retorno != null) {
                return retorno;
            }

            retorno = new CompiledFormula();
            retorno.baseFormula = baseFormula;

            CompiledScript cScript = null;

            // Checking and replacing the shared entry in one synchronized block keeps two
            // interpreters from compiling the same key at once; comparing the stored text also
            // catches a changed body whose timestamp stayed the same.
            synchronized (FormulaInterpreter.sharedFormulaClassCache) {
                String key = domainId + "@" + baseFormula.getId() + "@" + baseFormula.getDtAlter();
                cScript = FormulaInterpreter.sharedFormulaClassCache.get(key);
                if (cScript == null || !(cScript.formulaText.equals(baseFormula.getSourceText()))) {
                    cScript = compileScript(baseFormula);
                    FormulaInterpreter.sharedFormulaClassCache.put(key, cScript);
                }
            }

            retorno.groovySource = cScript.groovySource;
            // Each interpreter gets its own script object because the binding set on it belongs to
            // that interpreter; the reflective execute Method is looked up once and reused by
            // CompiledFormula.execute.
            retorno.script = (Script) cScript.clazz.newInstance();
            retorno.script.setBinding(globalBinding);
            retorno.method = retorno.script.getClass().getMethod("execute");

            localCompiledFormulaCache.put(baseFormula.getId(), retorno);
            return retorno;
        } catch (Exception e) {
            String msg = "Erro ao compilar formula " + domainId + "@" + baseFormula.getId() + ":" + e.getMessage();
            throw new IllegalStateException(msg, e);
        }
    }

    /**
     * Compiles with a new GroovyClassLoader per call; formulaText keeps the untransformed provider
     * text for the change check in buildCompiledFormula.
     */
    public CompiledScript compileScript(IFormulaProvider.Formula baseFormula) throws Exception {
        CompiledScript retorno = new CompiledScript();
        StringBuffer script = new StringBuffer();
        script.append(FormulaInterpreter.scriptTemplate);
        // The "${formula.body}" placeholder is replaced with the prepared formula.
        StringUtils.replaceString("${formula.body}", parseFormulaSnk.preparaFormula(baseFormula.getSourceText(), formulaPreProcesser), script, true);

        retorno.groovySource = script.toString();

        if (traceEnabled) {
            trace("compiling formula " + baseFormula.getId() + "\n" + retorno.groovySource);
        }
        retorno.formulaText = baseFormula.getSourceText();

        retorno.clazz = new GroovyClassLoader().parseClass(retorno.groovySource);

        return retorno;
    }

    /**
     * The instance is marked initialized only once a formula provider is present, so the check
     * repeats on each call until one is set.
     */
    private void checkInitialized() {
        if (initialized) {
            return;
        }

        if (formulaProvider == null) {
            throw new IllegalStateException("FormulaProvider não fornecido.");
        }

        this.initialized = true;
    }

    private void trace(String msg) {
        System.out.println("[F1 trace] " + msg);
    }

    /**
     * Runs an ad hoc expression through the same rewriting as stored formulas, but compiles it on
     * every call, bypasses the compiled caches, the execution stack and the ThreadLocal, and
     * returns the script's raw result rather than a normalized number.
     */
    public Object eval(final String expression) throws Exception {
        CompiledScript cScript = compileScript(new IFormulaProvider.Formula() {
            public String getId() { return "eval"; }
            public Timestamp getDtAlter() { return null; }
            public String getSourceText() { return expression; }
            public boolean isVolatile() { return true; }
        });
        Script script = (Script) cScript.clazz.newInstance();
        script.setBinding(globalBinding);
        this.curLogEntry = new PayrollLogEntry("eval");
        this.curLogEntry.setFormula(expression);
        return script.invokeMethod("execute", null);
    }

    public void setFormulaProvider(IFormulaProvider formulaProvider) {
        this.formulaProvider = formulaProvider;
    }

    public void setSimpleTypeProvider(ISimpleTypeProvider simpleTypeProvider) {
        this.simpleTypeProvider = simpleTypeProvider;
    }

    public void setPreProcesser(IFormulaPreProcesser preProcesser) {
        this.formulaPreProcesser = preProcesser;
    }

    /**
     * Registers the public non-static methods of the object's class, inherited ones included, as
     * names callable from formulas.
     */
    public void addInstanceMethods(Object instance) {
        addMethods(instance.getClass(), instance);
    }

    public void addStaticMethods(Class<?> clazz) {
        addMethods(clazz, null);
    }

    /**
     * getMethods yields public methods including inherited ones; a method is kept only when it is
     * static for a class call or non-static for an instance call. Methods sharing an upper-cased
     * name share one MethodCaller, so a later registration adds to an existing caller instead of
     * replacing it.
     */
    public void addMethods(Class<?> clazz, Object instance) {
        Method methods[] = clazz.getMethods();

        MethodCaller caller = null;

        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];

            if (instance != null && Modifier.isStatic(m.getModifiers())) {
                continue;
            } else if (instance == null && !Modifier.isStatic(m.getModifiers())) {
                continue;
            }

            if (!this.globalBinding.hasVariable(m.getName().toUpperCase())) {
                caller = new MethodCaller(instance, this);
                setVariable(m.getName(), caller);
            } else {
                caller = (MethodCaller) this.globalBinding.getVariable(m.getName().toUpperCase());
            }
            caller.addMethod(m);
        }
    }

    /**
     * Reads a stored result without evaluating; null when nothing is stored under that name in the
     * current context.
     */
    public Number getFormulaValue(String id) {
        return formulaValuesCache.get(id);
    }

    public void setZeroWhenFormulaDoNotExists(boolean zeroWhenFormulaDoNotExists) {
        this.zeroWhenFormulaDoNotExists = zeroWhenFormulaDoNotExists;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    /**
     * Per-interpreter pairing of a provider formula with its bound Script instance and the
     * reflective handle to its execute method.
     */
    public static class CompiledFormula {
        IFormulaProvider.Formula baseFormula;
        String groovySource;
        Script script;
        Method method;

        /**
         * Turns the script's result into a Number: null becomes zero, and other values are parsed
         * from their string form.
         */
        private Number execute() {

            long waitingTime = 200;
            Number result = null;
            int tries = 0;
            // retries while the database reports too many open cursors (error 1000)
            while (true) {
                try {
                    Object object = method.invoke(script, (Object[]) null);
                    if (object == null) {
                        result = BigDecimal.ZERO;
                    } else if (object instanceof Number) {
                        result = (Number) object;
                    } else {
                        try {
                            result = new BigDecimal(object.toString());
                        } catch (NumberFormatException e) {
                            throw new IllegalStateException("Número inválido: " + object.toString(), e);
                        }
                    }
                    return result;
                } catch (Exception e) {
                    // Unwraps one specific nesting: reflection's InvocationTargetException around
                    // an IllegalStateException whose cause is another InvocationTargetException.
                    // The innermost exception becomes cause, and a CalculationMustDieException
                    // found there is rethrown unwrapped.
                    Throwable cause = null;
                    InvocationTargetException invocationTargetException = e instanceof InvocationTargetException ? (InvocationTargetException) e : null;
                    if (invocationTargetException != null && invocationTargetException.getTargetException() != null) {
                        Throwable targetException = invocationTargetException.getTargetException();
                        if (targetException != null && targetException instanceof IllegalStateException) {
                            if (targetException.getCause() != null && targetException.getCause() instanceof InvocationTargetException) {
                                cause = ((InvocationTargetException) targetException.getCause()).getTargetException();
                                if (cause != null && cause instanceof CalculationMustDieException) {
                                    throw (CalculationMustDieException) cause;
                                }
                            } else if (targetException.getCause() != null && targetException.getCause() instanceof LockedBaseException) {
                                throw (CalculationMustDieException) targetException.getCause();
                            }
                        }
                    }
                    // Retries only when that unwrapped cause is an SQLException with code 1000, at
                    // most 10 times, so up to 11 attempts. The wait grows by 400 times the retry
                    // count: sleeps of 200, 600, 1400, 2600 ms and so on. Any other failure ends
                    // in IllegalStateException with the formula id and source.
                    if (cause != null && cause instanceof SQLException && ((SQLException) cause).getErrorCode() == 1000 && tries < 10) {
                        tries++;
                        try {
                            System.out.println("Maximum number of cursors opened, sleeping for: " + waitingTime);
                            Thread.sleep(waitingTime);
                        } catch (Exception ex) {
                            // ignored
                        }
                        waitingTime += (400 * tries);
                        continue;
                    }
                    throw new IllegalStateException("Não foi possível converter o resultado da formula " + baseFormula.getId() + "\n" + baseFormula.getSourceText(), e);
                }
            }
        }

        public String getText() {
            return baseFormula.getSourceText();
        }
    }

    /**
     * Compiled class shared across interpreters through sharedFormulaClassCache, with its
     * generated Groovy source and the provider text it came from.
     */
    public static class CompiledScript {
        private Class<?> clazz;
        private String groovySource;
        private String formulaText;
    }

    /**
     * Exposes one data provider's current row to scripts as properties, reloading it lazily when a
     * property is read.
     */
    private class ComplexTypeWrapper extends GroovyObjectSupport {
        private IComplexTypeProvider delegate;
        private boolean isVolatile;
        private int contextFlag;

        private Object[] currentData;
        private List<IComplexTypeProvider.IField> fields;
        private Map<String, Integer> fieldIndexes = new HashMap<String, Integer>();
        private boolean dataLoaded;
        private String domain;
        private int stateFlag;

        /**
         * Names are looked up exactly as given, which matches the upper-cased index because
         * preparaFormula upper-cases formula text; an unknown name fails. Each read is logged as
         * domain.field, with "NULL" for null values.
         */
        @Override
        public Object getProperty(String propertyName) {

            try {
                refreshIfNeeded();
                Integer idx = fieldIndexes.get(propertyName);
                if (idx == null) {
                    throw new IllegalStateException("Campo não existe: '" + propertyName + "'");
                }
                Object property = currentData[idx];
                curLogEntry.addVariable(new PayrollLogEntry.LogVarInfo(domain + "." + propertyName, property != null? property.toString() : "NULL"));
                return property;
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }

        }

        private void refreshIfNeeded() {
            if (dataLoaded) {

                // Loaded data is reused only if the wrapper is non-volatile or no context change
                // happened since loading, and, for StateControl providers, the state flag is
                // unchanged; e.g. a volatile wrapper loaded at flag 3 reloads once
                // currentContextFlag reaches 4. The first read always loads.
                if ((!isVolatile || contextFlag == currentContextFlag) && (!(delegate instanceof StateControl) || stateFlag == ((StateControl) delegate).getStateFlag())) {
                    return;
                }
            }
            try {
                // The provider receives the whole contextValues map, so it sees every parameter
                // set so far.
                currentData = delegate.getValues(contextValues);
                contextFlag = currentContextFlag;
                dataLoaded = true;
                if (delegate instanceof StateControl) {
                    stateFlag = ((StateControl) delegate).getStateFlag();
                }
            } catch (Exception e) {
                System.out.println("DOMAIN: " + domain);
                throw new IllegalStateException(e);
            }
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }
    }

    /**
     * Target of the "__global." prefix that preparaFormula adds to bare names; a name is resolved
     * first as a data provider field, then as a binding variable, and last through the simple type
     * provider with caching.
     */
    private class GlobalVariablesProvider extends GroovyObjectSupport {

        private Map<String, Object> volatileCache = new HashMap<String, Object>();
        private Map<String, Object> nonVolatileCache = new HashMap<String, Object>();
        private int contextFlag;

        @Override
        public Object getProperty(String name) {

            if (complexTypeByField.containsKey(name)) {
                Object property = complexTypeByField.get(name).getProperty(name);
                curLogEntry.addVariable(new PayrollLogEntry.LogVarInfo(name, property != null? property.toString() : "NULL"));
                return property;
            } else if (globalBinding.hasVariable(name)) {
                Object property = globalBinding.getProperty(name);
                curLogEntry.addVariable(new PayrollLogEntry.LogVarInfo(name, property.toString()));
                return property;
            } else {
                // Volatile simple values live for one context only: their cache is emptied lazily
                // on the first lookup after the flag changes, while non-volatile values stay
                // cached for the life of the interpreter.
                if (contextFlag != currentContextFlag) {
                    volatileCache.clear();
                    contextFlag = currentContextFlag;
                }
                if (simpleTypeProvider.isVolatile(name)) {
                    if (volatileCache.containsKey(name)) {
                        Object o = volatileCache.get(name);
                        curLogEntry.addVariable(new PayrollLogEntry.LogVarInfo(name, o.toString()));
                        return o;
                    } else {
                        Object value = simpleTypeProvider.getValue(name);
                        curLogEntry.addVariable(new PayrollLogEntry.LogVarInfo(name, value.toString()));
                        volatileCache.put(name, value);
                        return value;
                    }
                } else {
                    if (nonVolatileCache.containsKey(name)) {
                        Object o = nonVolatileCache.get(name);
                        curLogEntry.addVariable(new PayrollLogEntry.LogVarInfo(name, o.toString()));
                        return nonVolatileCache.get(name);
                    }
                    Object value = simpleTypeProvider.getValue(name);
                    curLogEntry.addVariable(new PayrollLogEntry.LogVarInfo(name, value.toString()));
                    nonVolatileCache.put(name, value);
                    return value;
                }
            }

        }
    }

    /**
     * Two string-keyed maps for callers; only the context map is cleared, by
     * changeContextParameters.
     */
    public static class InterpreterCache {
        private Map<String, Object> globalCache = new HashMap<String, Object>();
        private Map<String, Object> contextCache = new HashMap<String, Object>();

        public Object getGlobal(String name) {
            return globalCache.get(name);
        }

        public Object getContext(String name) {
            return contextCache.get(name);
        }

        public void putGlobal(String name, Object value) {
            globalCache.put(name, value);
        }

        public void putContext(String name, Object value) {
            contextCache.put(name, value);
        }

        public void clearContext() {
            contextCache.clear();
        }
    }

    /**
     * Rewrites formula syntax into Groovy: operator words become Groovy operators, IF constructs
     * go through IFProcessor, "&" variable markers are dropped and bare names are routed through
     * "__global".
     */
    private static class ParseFormulaSnk {
        private static final Regex regexOPAnd = Regex.compile("\\bAND\\b|\\.AND\\.|\\.E\\.", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private static final Regex regexOPDiferente = Regex.compile("<>|#", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private static final Regex regexOPNot = Regex.compile("\\bNOT\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private static final Regex regexOPOr = Regex.compile("\\bOR\\b|\\.OR\\.|\\.OU\\.", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        /**
         * An "&" directly followed by a name with an optional dotted part, e.g. "&SAL" or
         * "&FUNC.SAL".
         */
        private static final Regex regexVariableWithE = Regex.compile("&\\w+(\\.\\w+)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        /**
         * Candidate bare names; the lookaheads skip a name followed by "(" and require an even
         * number of single quotes after the match.
         */
        private static final Regex regexVariable = Regex.compile("\\b([?!\\'\\w])+\\b([?!\\.\\w])*\\b(?!\\s*\\.)+\\b(?!\\s*\\()(?=([^']*'[^']*')*[^']*$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        /**
         * Matches a lone "=" with its neighbours, so only group 1 is replaced: "A=B" becomes
         * "A==B", while ">=", "<=", "!=", "==" and an "=" at the very start or end are left alone.
         */
        private static final Regex regexOPIgual = Regex.compile("[^!><=](=)[^=]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private static final List<String> reservedList = Arrays.asList("return");

        /**
         * After each replacement the matcher restarts from the beginning because the buffer length
         * changed; the loop ends only because no replacement text matches its own pattern.
         */
        private void replaceWithRegex(StringBuffer buffer, RegexMatcher matcher, String prestr) {
            while (matcher.find()) {
                buffer.replace(matcher.start(), matcher.end(), prestr);
                matcher.reset();
            }
        }

        private void replaceWithRegex(StringBuffer buffer, RegexMatcher matcher, String prestr, int group) {
            while (matcher.find()) {
                buffer.replace(matcher.start(group), matcher.end(group), prestr);
                matcher.reset();
            }
        }

        /**
         * Order matters: "<>" and "#" become "!=" before the "=" pass, which skips an "=" preceded
         * by "!". Example: "A <> 1 AND B = 2" becomes "A != 1  &&  B == 2".
         */
        private void trocaOperadores(StringBuffer exp) throws Exception {
            RegexMatcher matcher = null;
            
            matcher = regexOPDiferente.matcher(exp);
            replaceWithRegex(exp, matcher, "!=");

            matcher = regexOPAnd.matcher(exp);
            // Spaced, so the "&NAME" pass does not take the second "&" as a variable marker.
            replaceWithRegex(exp, matcher, " && ");

            matcher = regexOPOr.matcher(exp);
            replaceWithRegex(exp, matcher, "||");

            matcher = regexOPNot.matcher(exp);
            replaceWithRegex(exp, matcher, "!");

            matcher = regexOPIgual.matcher(exp);
            replaceWithRegex(exp, matcher, "==", 1);

        }

        /**
         * Rejects unbalanced parentheses, then upper-cases the whole text, quoted literals
         * included, and turns line breaks and tabs into spaces before any rewriting.
         */
        private String preparaFormula(String formulaExpression, IFormulaPreProcesser formulaPreProcesser) throws Exception {
            String retorno;
            if (!StringUtils.isDelimitersBalanced(formulaExpression, '(', ')')) {
                throw new Exception("Fórmula com parênteses desbalanceados.");
            }

            retorno = formulaExpression.toUpperCase();
            StringBuffer sb = new StringBuffer(retorno);
            StringUtils.replaceString("\n", " ", sb);
            StringUtils.replaceString("\t", " ", sb);
            StringUtils.replaceString("\r", " ", sb);

            // The same map goes to rollbackTokens below, after the operator, IF and "&" rewrites
            // and before bare names are prefixed.
            Map textMap = StringUtils.removeQuotes(sb, '\'');
            
            trocaOperadores(sb);

            // IFProcessor sees the operator-rewritten text, and the optional pre-processer may
            // hand back a different buffer.
            IFProcessor ifProcessor = new IFProcessor(false);
            ifProcessor.setUseEqualsResolver(false);
            StringBuffer sb2 = new StringBuffer(ifProcessor.run(sb.toString()));

            if (formulaPreProcesser != null) {
                sb2 = formulaPreProcesser.preProcess(sb2);
            }
            
        	// Drops only the "&" of each marked variable, e.g. "&SAL * 2" becomes "SAL * 2", which
        	// the prefixing pass below turns into "__global.SAL * 2".
        	RegexMatcher matcher = regexVariableWithE.matcher(sb2);
        	while(matcher.find()){
        		sb2.replace(matcher.start(), matcher.start()+1, "");
        		matcher.reset();
        	}
            
            replaceWithRegex(sb2, regexVariableWithE.matcher(sb2), "");
            
            StringUtils.rollbackTokens(sb2, textMap, "S");
            
            matcher = regexVariable.matcher(sb2);

            String name;
            // A match is prefixed only if it does not start with a digit, has no "." or "_" and is
            // not in reservedList; a skipped match lets find continue, a replacement restarts the
            // matcher, and the inserted "__global." name is then skipped for its "." and "_".
            while (matcher.find()) {
                name = sb2.substring(matcher.start(), matcher.end());
                if ((!Character.isDigit(name.charAt(0))) && (!name.contains(".")) && (!name.contains("_")) && (!reservedList.contains(name))) {
                    sb2.replace(matcher.start(), matcher.end(), "__global." + name);
                    matcher.reset();
                }
            }

            return sb2.toString();
        }
    }
}
