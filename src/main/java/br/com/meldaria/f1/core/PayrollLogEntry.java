/*
 * Holds the trace of one evaluated formula: event code, form code, description, type, formula
 * text, BigDecimal result, a boolean flag, the named variables used and the function calls made.
 * Variables are keyed by name, so each name appears once and comes out sorted, while calls keep
 * their insertion order with repeats. toJson writes the nested LogVarInfo and LogMethodInfo
 * objects through their own toJson under uppercase keys. fromJson rebuilds the entry through the
 * same validating constructor and setters, so JSON that breaks one of their rules fails to load.
 */
package br.com.meldaria.f1.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

public class PayrollLogEntry {

    /**
     * Name and value must both be non-null and non-empty, or the constructor throws
     * IllegalArgumentException; there are no setters, so the pair stays as built.
     */
    public static class LogVarInfo {

        private String name;

        private String value;

        public LogVarInfo(String name, String value) {

            if (name == null || name.isEmpty() || value == null || value.isEmpty()) {

                throw new IllegalArgumentException();
            }

            this.name = name;

            this.value = value;
        }

        public String getName() {

            return name;
        }

        public String getValue() {

            return value;
        }

        public JsonObject toJson() {

            JsonObject entry = new JsonObject();

            entry.addProperty("NAME", this.name);

            entry.addProperty("VALUE", this.value);

            return entry;
        }

        /**
         * A missing NAME or VALUE key makes getAsJsonPrimitive return null and the call fail, and
         * empty strings are rejected by the constructor.
         */
        public static LogVarInfo fromJson(JsonObject json) {

            return new LogVarInfo(json.getAsJsonPrimitive("NAME").getAsString(), json.getAsJsonPrimitive("VALUE").getAsString());
        }

    }

    /**
     * Records one function call: its name, its string arguments in the order added, and its result
     * text.
     */
    public static class LogMethodInfo {

        private ArrayList<String> arguments;

        private String name;

        private String result;

        public LogMethodInfo(String name) {

            if (name == null || name.isEmpty()) {

                throw new IllegalArgumentException();
            }

            this.name = name;

            arguments = new ArrayList<String>(10);
        }

        public String getName() {

            return name;
        }

        public void setName(String name) {

            this.name = name;
        }

        public void addArgument(String vlArgumento) {

            arguments.add(vlArgumento);
        }

        /**
         * Returns the internal list itself, so changes made by a caller show up in later toJson
         * output.
         */
        public ArrayList<String> getArguments() {

            return arguments;
        }

        public void setResult(String result) {

            this.result = result;
        }

        public String getResult() {

            return result;
        }

        public JsonObject toJson() {

            JsonObject node = new JsonObject();

            node.addProperty("NAME", this.name);

            node.addProperty("RESULT", this.result);

            // Each argument is wrapped in its own object under ARG, so arguments "1" and "A"
            // become [{"ARG":"1"},{"ARG":"A"}]; the else branch pairs with the null check in
            // fromJson.
            if (this.arguments.size() > 0) {

                JsonArray arguments = new JsonArray();

                for (String argument : this.arguments) {

                    JsonObject argumentNode = new JsonObject();

                    argumentNode.addProperty("ARG", argument);

                    arguments.add(argumentNode);
                }

                node.add("ARGUMENTS", arguments);

            } else {

                node.add("ARGUMENTS", null);
            }

            return node;
        }

        public static LogMethodInfo fromJson(JsonObject json) {

            LogMethodInfo method = new LogMethodInfo(json.getAsJsonPrimitive("NAME").getAsString());

            method.setResult(json.getAsJsonPrimitive("RESULT").getAsString());

            // methods without arguments are serialized with a JSON null here
            JsonElement arguments = json.get("ARGUMENTS");

            // The check also tolerates a missing key, and an empty array simply adds no arguments.
            if (arguments != null && !arguments.isJsonNull()) {

                for (JsonElement argument : arguments.getAsJsonArray()) {

                    method.addArgument(argument.getAsJsonObject().getAsJsonPrimitive("ARG").getAsString());
                }

            }

            return method;
        }

    }

    private String formula;

    private String codForm;

    private String codEvt;

    private String descEvt;
    
    private int tipEvt;

    /**
     * Keyed by variable name, so each name is held once and iteration in getVariables and toJson
     * runs in ascending name order.
     */
    private TreeMap<String, LogVarInfo> variables = new TreeMap<String, LogVarInfo>();

    /**
     * Calls stay in the order added, repeats included, and toJson writes them in that order.
     */
    private ArrayList<LogMethodInfo> functions = new ArrayList<LogMethodInfo>(5);

    private BigDecimal value;

    private boolean indice;

    /**
     * The argument is stored as the event code.
     */
    public PayrollLogEntry(String codEvt) {

        // Only the constructor checks the event code; setCodEvt stores any value.
        if (codEvt == null || codEvt.isEmpty()) {

            throw new IllegalArgumentException("Código de fórmula vazio na criação de entrada do log de cálculo.");
        }

        this.codEvt = codEvt;
    }

    public String getFormula() {

        return this.formula;
    }

    public void setFormula(String formula) {

        if (formula == null || formula.isEmpty()) {

            throw new IllegalArgumentException();
        }

        this.formula = formula;
    }

    public void setCodForm(String codForm) {

        this.codForm = codForm;
    }

    public String getCodForm() {

        return this.codForm;
    }

    public String getCodEvt() {

        return codEvt;
    }

    public String getDescEvt() {

        return descEvt;
    }

    public int getTipEvt(){
    
        return tipEvt;
    }
    
    public void setTipEvt(int tipEvt){
    
        this.tipEvt = tipEvt;        
    }
    
    public void setDescEvt(String descEvt) {

        this.descEvt = descEvt;
    }

    public void setCodEvt(String codEvt) {

        this.codEvt = codEvt;
    }

    /**
     * A live view of the map's values in ascending name order, reflecting later addVariable calls.
     */
    public Collection<LogVarInfo> getVariables() {

        return variables.values();
    }

    public ArrayList<LogMethodInfo> getFunctions() {

        return functions;
    }

    public void setValue(BigDecimal value) {

        if (value == null) {

            throw new IllegalArgumentException();
        }

        this.value = value;
    }

    public BigDecimal getValue() {

        return value;
    }

    public void addVariable(LogVarInfo variable) {

        if (variable == null) {

            throw new IllegalArgumentException();
        }

        // A same-name variable replaces the earlier one: adding X=1 then X=2 leaves a single entry
        // X=2 at X's sorted position.
        variables.put(variable.name, variable);
    }

    public void addMethod(LogMethodInfo method) {

        if (method == null) {

            throw new IllegalArgumentException();
        }

        functions.add(method);
    }

    public void setIsIndice(boolean indice) {

        this.indice = indice;
    }

    public boolean isIndice() {

        return indice;
    }

    public JsonObject toJson() {

        JsonObject json = new JsonObject();

        json.addProperty("CODEVT", codEvt);

        json.addProperty("CODFORM", codForm);

        // A null or empty description is written as a fixed placeholder text, so after fromJson
        // that placeholder comes back as the description rather than null.
        if (descEvt == null || descEvt.isEmpty()) {

            json.addProperty("DESCR", "SEM DESCRICAO");

        } else {

            json.addProperty("DESCR", descEvt);
        }
        
        json.addProperty("TIPO", tipEvt);

        json.addProperty("FORMULA", formula);

        json.addProperty("VALUE", value);

        json.addProperty("INDICE", indice);

        // Both arrays are always written, empty when nothing was recorded, which fromJson depends
        // on when it reads them.
        JsonArray functionsJson = new JsonArray();

        for (LogMethodInfo method : functions) {

            functionsJson.add(method.toJson());
        }

        json.add("FUNCOES", functionsJson);

        JsonArray variablesJson = new JsonArray();

        for (LogVarInfo variable : variables.values()) {

            variablesJson.add(variable.toJson());
        }

        json.add("VARIAVEIS", variablesJson);

        return json;
    }

    /**
     * Requires CODEVT, DESCR, TIPO, FORMULA, VALUE, INDICE, FUNCOES and VARIAVEIS to be present and
     * non-null; CODFORM is null for an entry whose form code was never set.
     */
    public static PayrollLogEntry fromJson(JsonObject json) {

        PayrollLogEntry log = new PayrollLogEntry(json.getAsJsonPrimitive("CODEVT").getAsString());
        // toJson writes an unset form code as JSON null, and this test turns it back into null
        // instead of failing on getAsString.
        log.setCodForm(json.get("CODFORM").isJsonNull() ? null : json.get("CODFORM").getAsString());
        log.setDescEvt(json.getAsJsonPrimitive("DESCR").getAsString());

        log.setTipEvt(json.getAsJsonPrimitive("TIPO").getAsInt());
        
        // setFormula throws on an empty string, so an empty FORMULA makes the whole load fail
        // rather than giving a partial entry.
        log.setFormula(json.getAsJsonPrimitive("FORMULA").getAsString());

        log.setValue(json.getAsJsonPrimitive("VALUE").getAsBigDecimal());

        log.setIsIndice(json.getAsJsonPrimitive("INDICE").getAsBoolean());

        JsonArray functions = json.getAsJsonArray("FUNCOES");

        for (JsonElement function : functions) {

            log.addMethod(LogMethodInfo.fromJson(function.getAsJsonObject()));
        }

        JsonArray variables = json.getAsJsonArray("VARIAVEIS");

        // Variables go through addVariable, so a NAME repeated in the array keeps only its last
        // value.
        for (JsonElement variable : variables) {

            log.addVariable(LogVarInfo.fromJson(variable.getAsJsonObject()));
        }

        return log;
    }

}
