/*
 * Turns a column-to-value map into parts of a parameterised SQL statement: a column list, matching
 * placeholders, a "col=?" list and the values.
 */
package com.syvidex.nuentry.controllers.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryItems {
    private String columns;
    private String questionMarks;
    private String columnNamesWithQuestionMarks;
    private List<Object> values;

    public QueryItems(Map<String, String> params) {
        this.columns = "";
        this.questionMarks = "";
        this.columnNamesWithQuestionMarks = "";
        this.values = new ArrayList<>();

        // One pass keeps every string and the values list in the map's iteration order, so
        // placeholder n binds value n: {a=1, b=2} gives "a, b", "?, ?", "a=?, b=?" and [1, 2].
        for (Map.Entry<String, String> entry : params.entrySet()) {
            this.columns += entry.getKey() + ", ";
            this.questionMarks += "?, ";
            this.columnNamesWithQuestionMarks += entry.getKey() + "=?, ";
            this.values.add(entry.getValue());
        }

        this.columns = removeLastComma(this.columns);
        this.questionMarks = removeLastComma(this.questionMarks);
        this.columnNamesWithQuestionMarks = removeLastComma(this.columnNamesWithQuestionMarks);
    }

    /**
     * Drops the trailing ", "; an empty map leaves every string empty.
     */
    private String removeLastComma(String string){
        return string.length() >= 2 ? string.substring(0, string.length() - 2) : string;
    }

    public String getColumns(){
        return columns;
    }

    public String getQuestionMarks(){
        return questionMarks;
    }

    public Object[] getValuesArray(){
        return values.toArray();
    }

    public String getColumnNamesWithQuestionMarks() {
        return columnNamesWithQuestionMarks;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Object> getValues() {
        return values;
    }
}
