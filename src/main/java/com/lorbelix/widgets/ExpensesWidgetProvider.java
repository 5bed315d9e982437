/* The expenses widget's receiver; WidgetProvider finds its kind by this class's simple name. */
package com.lorbelix.widgets;

public class ExpensesWidgetProvider extends WidgetProvider {}
