package com.teltavo.datacontroller.util;

import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskType;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Represents a utility class which provides information about task types.
 *
 */
public final class TaskTypeHelper
{
   /**
    * CATCHUP is a parameter name whose value is "true" or "false". HISTORY_STYLE_CATCHUP is a
    * value of the historyStyle parameter. The two share the same text but have different roles.
    */
   private static final String CATCHUP = "catchUp";
   private static final String HISTORY_STYLE_PARAMETER_NAME = "historyStyle";
   private static final String HISTORY_STYLE_CATCHUP = "catchUp";

   private TaskTypeHelper()
   {}

   /**
    * Returns true if the given task is either a Risk Analysis task or a Performance Attribution task or a Content builder task.
    *
    */
   public static boolean isRAOrPAOrContentBuilderTask(Task task)
   {
      // Each check calls equals on the type, so a task with a null type throws.
      return isRATask(task.getType()) || isPATask(task.getType()) || isContentBuilderTask(task.getType());
   }

   /**
    * Returns true if the task is catchup task or restart task.
    *
    */
   public static boolean isCatchupOrHasRestartDate(Task task)
   {
      return isCatchup(task) || isRestart(task);
   }

   /**
    * Returns true if task is a catchup task.
    *
    */
   public static boolean isCatchup(Task task)
   {
      // Risk model machine tasks mark catch-up through historyStyle, with an exact, case-sensitive
      // match. All other tasks use the catchUp parameter, compared with "true" ignoring case.
      if(isRiskModelMachineTask(task.getType()))
      {
         String historyStyle = task.get(HISTORY_STYLE_PARAMETER_NAME);
         return !Strings.isNullOrEmpty(historyStyle) && historyStyle.equals(HISTORY_STYLE_CATCHUP);
      }
      else
      {
         String val = task.get(CATCHUP);
         return val != null && val.equalsIgnoreCase("true");
      }
   }

   /**
    * Returns true if task is a restart task.
    *
    */
   public static boolean isRestart(Task task)
   {
      String val = task.get("restartDateType");
      // Any value, even an empty string, marks the task as a restart.
      return val != null;
   }

   /**
    * Returns true if given type is an Import type task.
    *
    */
   public static boolean isImportTask(ITaskType type)
   {
      Set<TaskType> importTypes = Sets.newHashSet(TaskType.IMPORT_TELTAVO_DATA, TaskType.IMPORT_ATTRIBUTE_DATA,
               TaskType.IMPORT_CLASSIFICATION_DATA, TaskType.IMPORT_COMPOSITE_DATA, TaskType.IMPORT_PORTFOLIO_DATA);
      // Membership uses equals, so a type that is not one of these TaskType constants is never an
      // import type.
      return importTypes.contains(type);
   }

   /**
    * Returns true if given type is a Risk Analysis task.
    *
    */
   public static boolean isRATask(ITaskType type)
   {
      return type.equals(TaskType.RISK_ANALYSIS);
   }

   /**
    * Returns true if given type is a Performance Attribution task.
    *
    */
   public static boolean isPATask(ITaskType type)
   {
      return type.equals(TaskType.PERFORMANCE_ATTRIBUTION_FACTOR) || type.equals(TaskType.PERFORMANCE_ATTRIBUTION_RETURNS);
   }

   /**
    * Returns true if the given type is a Content builder task.
    *
    */
   public static boolean isContentBuilderTask(ITaskType type)
   {
      return type.equals(TaskType.CONTENT_BUILDER);
   }

   /**
    * Returns true if the given type is a Report task.
    *
    */
   public static boolean isReportTask(ITaskType type)
   {
      return type.equals(TaskType.REPORT);
   }

   /**
    * Returns true if the given type is a Risk Model Machine task.
    *
    */
   public static boolean isRiskModelMachineTask(ITaskType type)
   {
      return type.equals(TaskType.RISK_MODEL_MACHINE);
   }
}
