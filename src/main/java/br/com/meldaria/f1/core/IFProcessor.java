package br.com.meldaria.f1.core;

import com.meldaria.util.StringUtils;

import java.util.Map;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pré-processa um if composto. Está apto a resolver expressões IF aninhadas através do uso de blocos anônimos. 
 * Para expressões simples IF o pré-processamento tem como saída operações ternárias - Java. No modo de blocos 
 * expandidos, os if aninhados são transformados em blocos anônimos que vão sendo compostos na ordem de leitura 
 * da fórmula e referenciados através de variáveis na expressão principal. Em seguida os blocos são concatenados 
 * antes da expressão principal.
 */
public class IFProcessor {
	/* Carrega todas as ocorrências da fórmula if */
	private Pattern regexIf = Pattern.compile("\\bif\\b(\\s*)\\(", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	
	/* Separa expressões simples com operadores lógicos. (e/ou, && e ||)*/
	Pattern logicalOperator = Pattern.compile("([|&]{1,2})",  Pattern.CASE_INSENSITIVE);
	
	/* Usa um LinkedHashMap para manter a ordem de criação dos blocos */
	private Map blocos;
	/**
	 * Numbers the __blk_ names; it is never reset, so reusing one instance keeps adding blocks
	 * from earlier runs.
	 */
	int blkCount;
	boolean useExpandedBlock;
	boolean useEqualsResolver;

	public IFProcessor() {
		this(true);
	}
	
	public IFProcessor(boolean useExpandedBlock) {
		this.blocos = new LinkedHashMap();
		this.blkCount = 0;
		this.useExpandedBlock = useExpandedBlock;
	}
	
	/**
	 * In expanded mode each nested IF becomes a declaration of an anonymous IFBlock placed before
	 * the main expression. The "[attrib]" marker is written as it stands and left for later steps.
	 */
	public String run(String sql) {
		/*
		 * Sem blocos expandidos a resolução gera apenas operações ternárias, sem variáveis nem instruções return.
		 */
		if (!useExpandedBlock) return processaIf(sql);
		
		String result = processaIf(sql);
		StringBuffer finalFormula = new StringBuffer();
		for (Map.Entry e : (Set<Map.Entry>) blocos.entrySet()) {
			finalFormula.append(e.getKey() + " [attrib] new " + IFBlock.class.getName() + "(){\n Object evl(){\n"  );
			finalFormula.append(e.getValue());
			finalFormula.append("\n}\n};\n");
		}
		
		/* Evita o uso de return quando a expressão resultante já é um if */
		if (isAComplexExpression(result)) {
			finalFormula.append("\n return ");
			finalFormula.append(result + ";");
		} else {
			finalFormula.append(result);
		}
		/* Troca os marcadores _if pelo if da linguagem */
		StringUtils.replaceString("_if", "if", finalFormula, true);
		return finalFormula.toString();
	}

	/**
	 * Localiza o fim de um argumento da função IF: a próxima vírgula fora de parênteses e aspas.
	 * @param csql Conteúdo de trabalho 
	 * @param index Posição de início da busca
	 * @return posição da vírgula encontrada ou a última posição do conteúdo
	 */
	private int getFimBlocoIF(String csql, int index) {
		// Quotes are counted, not paired, so a comma or parenthesis counts only after an even
		// number of quotes. Escaped quotes are not handled.
		int openParenteses = 0;
		int openAspas = 0;
		for (int i = index; i < csql.length(); i++) {
			char c = csql.charAt(i);
			switch (c) {
			case '"': openAspas++; break;
			case '(': if (openAspas % 2 == 0) openParenteses++; break;
			case ')': if (openAspas % 2 == 0) openParenteses--; break;
			case ',': if ((openParenteses == 0) && (openAspas % 2 == 0)) { return i; }
			}
		}
		// With no separating comma the last index is returned; callers treat it as the end of the
		// last argument.
		return csql.length()-1;
	}
	

	
	private boolean isAComplexExpression(String value){
		return (!value.startsWith("_if("));
	}
	
	private String processaIf(String csql) {
		StringBuffer nv = new StringBuffer();
		nv.append(csql);
		Matcher m = regexIf.matcher(nv);
		int level = 0;
		while (m.find()) {
			int inicio = m.start();
			// fim is the index of the closing parenthesis that matches the one found by the regex.
			int fim = StringUtils.getDelimiterClosingPosition(nv,'(',')', inicio + m.group().indexOf('(') );
			// bloco runs from just after "(" to the closing ")" inclusive. Example: for
			// "IF(a,b,c)" bloco is "a,b,c)", vir1=1, vir2=3, vir3=5.
			String bloco = nv.substring(m.end(),fim + 1);

			int vir1 = getFimBlocoIF(bloco, 0);
			int vir2 = getFimBlocoIF(bloco, vir1 + 1);
			int vir3 = getFimBlocoIF(bloco, vir2 + 1);

			String expressaoLogicaOriginal = bloco.substring(0, vir1).trim();
			// Recursion resolves IFs nested inside the condition and inside each branch before
			// this one is rebuilt.
			String expressao = processaIf(expressaoLogicaOriginal);

			if (useEqualsResolver) {
				// Turns <> into != and then makes every remaining single = into ==, so "a=1" and
				// "a==1" both end up as "a==1".
				expressao = expressao.replaceAll("<>", "!=").replaceAll("==", "=").replaceAll("([^!<>])=", "$0=");				
				expressao = parseEquals(expressao, true);
				expressao = parseEquals(expressao, false);
			}

			// Needs three arguments; fewer leaves vir3 at or before vir2 and the IF is rejected.
			if (vir1 + 1 <= vir2 && vir2 + 1 <= vir3) {
				String expressaoA = processaIf(bloco.substring(vir1 + 1, vir2).trim());
				String expressaoB = processaIf(bloco.substring(vir2 + 1, vir3).trim());
				/*
				 * Se o modo expandido estiver ativo as expressões A e B serão tratadas como expressões complexas, exigindo 
				 * para estas o uso de return.
				 */
				if (useExpandedBlock) {
					if (isAComplexExpression(expressaoA)) expressaoA = "return " + expressaoA + ";";
					if (isAComplexExpression(expressaoB)) expressaoB = "return " + expressaoB + ";";
				}
	
				/* Limpa a expressão para avaliação */
				expressao = expressao.replaceAll("\\\"\\ \"", "\"\"");
				
				StringBuffer strIf = new StringBuffer( useExpandedBlock ? "_if( $exp_logica ){\n $expA \n}else{\n $expB \n}\n" : "( $exp_logica ? $expA : $expB)");
				StringUtils.replaceString("$exp_logica", expressao, strIf,true);
				StringUtils.replaceString("$expA", expressaoA, strIf,true);
				StringUtils.replaceString("$expB", expressaoB, strIf,true);
				
					
				// Only an IF that is the whole outer formula stays inline; any other IF is moved
				// into a numbered block and replaced by a call to it.
				if (useExpandedBlock && !(level == 0 && inicio == 0 && fim + 1 == csql.length())) {
					/* Transforma o if em blocos anônimos */
					String buff = "__blk_" + blkCount; 
					blocos.put(buff, strIf.toString());
					nv.replace(inicio, fim + 1, buff + ".evl()");
					blkCount ++;
				} else {
					nv.replace(inicio, fim + 1, strIf.toString());
				}
				// The buffer was changed, so matching starts again from the beginning; IFs already
				// replaced no longer match because they now read _if or __blk_.
				m.reset();
			} else {
				throw new IllegalArgumentException("Quantidade de argumentos incorretos para IF.");
			}
			level++;
		}
		return nv.toString();
	}

	public static void main(String[] args)  throws Exception{
		IFProcessor f = new IFProcessor(false);
		f.setUseEqualsResolver(true);
		
		System.out.println(f.run("50+IF((3==1 OR 3==5|3=4||tres=3) and 2!=1,0,10)"));
	}
	
	/**
	 * With under=true the split is at the end of the last logical operator, otherwise at the start
	 * of the first. A match at position 0 is treated as no match.
	 */
	private String[] splitLogicalOperator(String in, boolean under){
		String r[] = new String[2];
		Matcher m = logicalOperator.matcher(in);
		int pos = -1;
		while (m.find()) {
			if (!under) {
				pos = m.start();
				break;
			} else {
				pos = m.end(); 
			}
		}
		if (under) {
			r[0] = pos > 0 ? in.substring(0,pos) : ""; 
			r[1] = pos > 0 ? in.substring(pos) : in; 
		} else {
			r[0] = pos > 0 ? in.substring(0,pos) : in;
			r[1] = pos > 0 ? in.substring(pos) : "";
		}
		return r;
	}
	
	/**
	 * Rewrites "a == b" as "(a).equals(b)", and "!=" as "!(a).equals(b)", keeping only the operand
	 * nearest to the operator on each side. Example: "x==1 && y==2" becomes "(x).equals(1 )&&
	 * (y).equals(2)".
	 */
	private String parseEquals(String str, boolean op) {
		String igual = op ? "!=" : "==";
		String splitRt[] = new String[2];
		String expa[];
		String expb[];
		// split takes a regex; "!=" and "==" have no special characters, so they match literally.
		while((splitRt = str.split(igual, 2)).length == 2){
			expa = splitLogicalOperator(splitRt[0], true);
			expb = splitLogicalOperator(splitRt[1], false);
			str = String.format("%s%s(%s).equals(%s)%s", expa[0], op ? "!" : "", expa[1], expb[0], expb[1]);
		}
		return str;
	}

	public void setUseEqualsResolver(boolean useEqualsResolver) {
		this.useEqualsResolver = useEqualsResolver;
	}
	
}
