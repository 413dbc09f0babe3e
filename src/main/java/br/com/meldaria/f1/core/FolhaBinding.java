/*
 * Serves as a Groovy variable binding backed by a HashMap. Reading an absent name throws
 * MissingPropertyException, and each successful read is recorded on the current log of the
 * attached FormulaInterpreter. setFormulaInterpreter must be called before a defined variable is
 * read, because both getters dereference fi.
 */
package br.com.meldaria.f1.core;

import groovy.lang.Binding;
import groovy.lang.MissingPropertyException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class FolhaBinding  extends Binding{
	private HashMap<String, Object> variables = null;
	private FormulaInterpreter fi;
	int count = 0; 
	
	public FolhaBinding(){
		this.variables = new HashMap<String,Object>(200);
	}
	/**
	 * The given map is kept as is, so outside changes to it show up in the binding.
	 */
	public FolhaBinding(HashMap<String, Object> vars){
		this.variables = vars;
	}
	
	public void setFormulaInterpreter(FormulaInterpreter fi){
		this.fi = fi;
	}
	
	/**
	 * A key mapped to null counts as undefined here, even though hasVariable reports it as
	 * present.
	 */
	public Object getVariable(String name) {
		Object result = variables.get(name);
		if (result == null) 
			throw new MissingPropertyException("Property " + name + " is not defined");
		
		// Only numbers, strings, Timestamp and java.sql.Date are logged, whereas getProperty logs
		// values of any type.
		if ( fi.getCurLog() != null && 
			 ( result instanceof BigDecimal || 
			   result instanceof Number || 
			   result instanceof String || 
			   result instanceof Timestamp || 
			   result instanceof Date ) )  fi.getCurLog().addVariable( new PayrollLogEntry.LogVarInfo(name, result.toString()));
		
		return result;
	}

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}
	
	public boolean hasVariable(String name) {
		return variables.containsKey(name);
	}
	
	public Map<String, Object> getVariables() {
		return variables;
	}

	public Object getProperty(String property) {
		Object result = variables.get(property);
		if (result == null) {
			throw new MissingPropertyException("Property " + property + " is not defined");
		}
		if (fi.getCurLog() != null)  fi.getCurLog().addVariable(new PayrollLogEntry.LogVarInfo(property, result.toString()));
			
		return result;
	}

	public void setProperty(String property, Object newValue) {
		variables.put(property, newValue);
	}
	
	public Map<String, Object> getAllVariables() {
		return variables;
	}
	  
	/**
	 * Copies into the existing map, so a map passed to the constructor sees the change.
	 */
	public void setAllVariables(HashMap<String, Object> vars){
		variables.clear();
		variables.putAll(vars);
	}
	
	public FormulaInterpreter getFormulaInterpreter(){
		return fi;
	}
	
	public void clear(){
		variables.clear();
	}
	
	/**
	 * Afterwards any method that touches variables throws NullPointerException.
	 */
	public void destroyBinding(){
		variables.clear();
		variables = null;
		fi = null;
	}
	
}
