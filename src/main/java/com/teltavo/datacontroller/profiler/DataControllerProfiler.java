/*
 * Wraps an IDataController for a dynamic proxy: each call on the proxy is forwarded to the wrapped
 * controller, timed with System.nanoTime, and, when debug logging is on, described in one log
 * line. The line holds the runtime in milliseconds, the method name, each parameter as its
 * declared type and a value, and then the result or the exception. Values that can be large, such
 * as collections, maps, attributes, portfolios and classifications, are shown by size rather than
 * in full, and subclasses can change how types and values are rendered through the protected
 * append methods.
 */
package com.teltavo.datacontroller.profiler;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.AbstractAttribute;
import com.teltavo.model.Tag;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.task.PeriodSummaryData;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataControllerProfiler implements InvocationHandler {
    public static final Logger LOG = Logger.getLogger(DataControllerProfiler.class);

    private final IDataController dc;
    /**
     * Shared formatter that prints runtimes with exactly three decimals in the default locale.
     */
    private final NumberFormat numFormat;

    public DataControllerProfiler(IDataController dataController) {
        this.dc = dataController;
        this.numFormat = NumberFormat.getNumberInstance();
        this.numFormat.setMinimumFractionDigits(3);
        this.numFormat.setMaximumFractionDigits(3);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = null;
        Throwable throwable = null;
        long startTime = System.nanoTime();
        try {
            // Reflection wraps any exception from the controller in InvocationTargetException, so
            // the catch below rethrows its cause to give callers the controller's own exception.
            result = method.invoke(dc, args);
            return result;
        } catch (Throwable t) {
            LOG.debug("throwable cause:" + t.getCause()); 
            throwable = t.getCause(); 
            throw throwable;
        } finally {
            // Runs on both return and throw, so failed calls are logged with their duration too;
            // the message is built only when debug is enabled, since rendering arguments calls
            // size and asset methods on them.
            long runTime = System.nanoTime() - startTime;
            if (LOG.isDebugEnabled()) {
                String message = toString("", method, args, result, throwable, runTime);
                LOG.debug(message);
            }
        }
    }

    public String toString(String prefix, Method method, Object[] args, Object returnValue, Throwable thrown,
            long runTime) {
        StringBuilder strBuilder = new StringBuilder();
        // Nanoseconds become milliseconds: 1234567 ns prints as "[1.235ms] ".
        strBuilder.append(prefix).append("[").append(numFormat.format(runTime / 1000000.0)).append("ms] ");
        strBuilder.append(method.getName()).append("(");

        Class<?>[] paramTypes = method.getParameterTypes();
        // The loop runs over declared parameter types, so for a method with no parameters, where
        // the proxy passes null args, the array is never touched.
        for (int index = 0; index < paramTypes.length; index++) {
            if (index != 0) {
                strBuilder.append(", ");
            }
            appendParameterSignature(strBuilder, paramTypes[index], args[index]);
        }
        strBuilder.append(")");
        strBuilder.append(" : ");
        // A thrown exception replaces the result; a returned value is shown with the declared
        // return type, not its runtime class.
        if (thrown != null) {
            strBuilder.append("EXCEPTION : ").append(thrown.getClass().getSimpleName());
            strBuilder.append(" : ").append(thrown.getMessage());
        } else {
            Class<?> returnType = method.getReturnType();
            if (returnType != void.class) {
                appendParameterSignature(strBuilder, returnType, returnValue);
            } else {
                strBuilder.append("void");
            }
        }

        return strBuilder.toString();
    }

    /**
     * Produces "Type:value", for example "Map:<3 elements>" for a declared Map holding three
     * entries.
     */
    protected void appendParameterSignature(StringBuilder strBuilder, Class<?> paramType, Object argValue) {
        appendParameterType(strBuilder, paramType);
        appendParameterValue(strBuilder, paramType, argValue);
    }

    protected void appendParameterType(StringBuilder strBuilder, Class<?> paramType) {
        strBuilder.append(paramType.getSimpleName()).append(":");
    }

    /**
     * Branches are tried in order and the first type test that matches decides; tests use the
     * declared type, so a value declared as Object falls through to the plain append at the end.
     */
    protected void appendParameterValue(StringBuilder strBuilder, Class<?> paramType, Object argValue) {
        // Task and TaskInstance match only by exact class and are always printed as "?", never
        // rendered.
        if (paramType == Task.class || paramType == TaskInstance.class) {
            strBuilder.append("?");
        } else if (Collection.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                Collection<?> value = (Collection<?>) argValue;
                
                // One to four elements are listed, each with its runtime class and recursively
                // rendered, so a list of "a" and "b" prints "<String:a, String:b>"; an empty
                // collection or one with five or more elements prints only the count, such as "<0
                // elements>" or "<7 elements>".
                if (value.size() >= 1 && value.size() < 5) {
                    strBuilder.append("<");
                    Iterator<?> it = value.iterator();
                    // The first element is written before the loop so that ", " goes only between
                    // elements.
                    if (it.hasNext()) {
                        Object itValue = it.next();
                        if (itValue == null) {
                            strBuilder.append("null");
                        } else {
                            appendParameterSignature(strBuilder, itValue.getClass(), itValue);
                        }
                    }
                    while (it.hasNext()) {
                        strBuilder.append(", ");
                        Object itValue = it.next();
                        if (itValue == null) {
                            strBuilder.append("null");
                        } else {
                            appendParameterSignature(strBuilder, itValue.getClass(), itValue);
                        }
                    }
                    strBuilder.append(">");
                } else {
                    strBuilder.append("<").append(value.size()).append(" elements>");
                }
            }
        } else if (Map.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                Map<?, ?> value = (Map<?, ?>) argValue;
                // Maps always show only their entry count, whatever their size.
                strBuilder.append("<").append(value.size()).append(" elements>");
            }
        } else if (AbstractAttribute.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                AbstractAttribute<?, ?> value = (AbstractAttribute<?, ?>) argValue;
                strBuilder.append("<").append(value.size()).append(" elements>");
            }
        } else if (AbstractPortfolio.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                AbstractPortfolio value = (AbstractPortfolio) argValue;
                strBuilder.append("<").append(value.getAssetCount()).append(" elements>");
            }
        } else if (Classification.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                Classification value = (Classification) argValue;
                strBuilder.append("<").append(value.getAllAssets().size()).append(" elements>");
            }
        } else if (ClassificationScheme.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                ClassificationScheme value = (ClassificationScheme) argValue;
                // Schemes are summarised by their level count rather than an element count.
                strBuilder.append("<").append(value.getNumberOfLevels()).append(" levels>");
            }
        } else if (PeriodSummaryData.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                PeriodSummaryData value = (PeriodSummaryData) argValue;
                strBuilder.append("<").append(value.getSummaryData().size()).append(" elements of summary data>");
            }
        } else if (FactorRiskModel.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                FactorRiskModel value = (FactorRiskModel) argValue;
                strBuilder.append("<").append(value.getAllAssets().size()).append(" assets in risk model>");
            }
        } else if (Tag.class.isAssignableFrom(paramType)) {
            if (argValue == null) {
                strBuilder.append("null");
            } else {
                Tag value = (Tag) argValue;
                // Tags print only their name in angle brackets, such as "<growth>".
                strBuilder.append("<").append(value.getName() + ">");
            }
        } else {
            // Any other type, including primitives and their wrappers, prints through
            // String.valueOf, so a null value shows as "null".
            strBuilder.append(argValue);
        }
    }
}
