import br.com.meldaria.f1.core.FormulaInterpreter;
import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.f1.core.ISimpleTypeProvider;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exemplo do F1 usado por um chamador: fórmulas num mapa, o tipo complexo FUNC (por matrícula, o
 * parâmetro de contexto), a variável nativa HORAS, a função PERCENTUAL e a variável VALORHORA. Cada
 * argumento da linha de comando é avaliado como mais uma fórmula.
 */
public class F1Example {

    public static class Funcoes {
        public static double percentual(double valor, double taxa) {
            return valor * taxa / 100;
        }
    }

    public static void main(String[] args) throws Exception {
        final Map<String, String> formulas = new LinkedHashMap<String, String>();
        formulas.put("BRUTO", "SALARIO + HORAS * &VALORHORA");
        formulas.put("DESCONTO", "PERCENTUAL(FUNC.SALARIO, IF(SALARIO > 3000 AND CARGO <> 'ESTAGIARIO', 11, 8))");
        for (int i = 0; i < args.length; i++) {
            formulas.put("ARG" + (i + 1), args[i]);
        }

        FormulaInterpreter fi = new FormulaInterpreter("exemplo");
        fi.setFormulaProvider(new IFormulaProvider() {
            public List<Formula> getFormulas() { return null; }
            public Map<String, Formula> getFormulasMap() { return null; }
            public Formula getOldFormula(String codigo, Timestamp data) { return null; }
            public Formula getFormula(final String id) {
                return !formulas.containsKey(id) ? null : new Formula() {
                    public String getId() { return id; }
                    public Timestamp getDtAlter() { return null; }
                    public String getSourceText() { return formulas.get(id); }
                    public boolean isVolatile() { return false; }
                };
            }
        });
        fi.addDataProvider("func", new IComplexTypeProvider() {
            public List<IField> getFields() { return Arrays.asList(campo("salario"), campo("cargo")); }
            public Object[] getValues(Map<String, Object> params) {
                return params.get("MATRICULA").equals(1) ? new Object[] { 2500, "ESTAGIARIO" } : new Object[] { 4000, "GERENTE" };
            }
            public void closeResultSet() { }
        });
        fi.setSimpleTypeProvider(new ISimpleTypeProvider() {
            public Object getValue(String name) { return 10; }
            public boolean isVolatile(String name) { return false; }
        });
        fi.addStaticMethods(Funcoes.class);
        fi.setVariable("valorHora", 25);

        for (int matricula = 1; matricula <= 2; matricula++) {
            fi.changeContextParameters(new String[] { "MATRICULA" }, new Object[] { matricula });
            System.out.println("MATRICULA " + matricula);
            for (String id : formulas.keySet()) {
                System.out.println(id + " = " + fi.evalFormula(id, false) + "  " + fi.getCurLog().toJson());
            }
        }
    }

    private static IComplexTypeProvider.IField campo(final String name) {
        return new IComplexTypeProvider.IField() {
            public String getName() { return name; }
            public int getType() { return 0; }
        };
    }
}
