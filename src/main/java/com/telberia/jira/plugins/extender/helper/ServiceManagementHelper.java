package com.telberia.jira.plugins.extender.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

@ExportAsService({ ServiceManagementHelper.class })
@Named("serviceManagementHelper")
public class ServiceManagementHelper {

  private static final Logger log = Logger.getLogger(ServiceManagementHelper.class);

  private final ToolsHelper toolsHelper;

  private final StatusManager statusManager;

  private static final long ONE_SECOND_MILLIS = 1000;
  private static final long ONE_MINUTE_SECONDS = 60;
  private static final long ONE_HOUR_MINUTES = 60;
  private static final long ONE_HOUR_MILLIS = ONE_HOUR_MINUTES * ONE_MINUTE_SECONDS * ONE_SECOND_MILLIS;
  private static final int ROUND_UP_POSITIVE_TRIGGER = 30;
  private static final int ROUND_UP_NEGATIVE_TRIGGER = -30;

  private static final String EMPTY_STATUS = "<span class=\"aui-icon aui-icon-small aui-iconfont-help jira-issue-status-render-error\" title=\"No issue status information was provided\"></span>";

  private static final String AO_54307E_SERVICEDESK = "AO_54307E_SERVICEDESK";
  private static final String AO_54307E_VIEWPORT = "AO_54307E_VIEWPORT";

  private static final String AO_C7F17E_PROJECT_LANG_CONFIG = "AO_C7F17E_PROJECT_LANG_CONFIG";
  private static final String AO_C7F17E_PROJECT_LANG_REV = "AO_C7F17E_PROJECT_LANG_REV";
  private static final String AO_C7F17E_PROJECT_LANGUAGE = "AO_C7F17E_PROJECT_LANGUAGE";
  private static final String AO_54307E_CONFLUENCEKB = "AO_54307E_CONFLUENCEKB";
  private static final String AO_54307E_CONFLUENCEKBENABLED = "AO_54307E_CONFLUENCEKBENABLED";
  private static final String AO_54307E_CONFLUENCEKBLABELS = "AO_54307E_CONFLUENCEKBLABELS";
  private static final String AO_54307E_VIEWPORTFORM = "AO_54307E_VIEWPORTFORM";
  private static final String AO_9B2E3B_RSETREV_PROJ_CONTEXT = "AO_9B2E3B_RSETREV_PROJ_CONTEXT";
  private static final String AO_9B2E3B_RULE = "AO_9B2E3B_RULE";
  private static final String AO_9B2E3B_RULESET = "AO_9B2E3B_RULESET";
  private static final String AO_9B2E3B_RULESET_REVISION = "AO_9B2E3B_RULESET_REVISION";
  private static final String AO_54307E_PARTICIPANTSETTINGS = "AO_54307E_PARTICIPANTSETTINGS";
  private static final String AO_54307E_CAPABILITY = "AO_54307E_CAPABILITY";
  private static final String AO_54307E_GROUP = "AO_54307E_GROUP";
  private static final String AO_54307E_GROUPTOREQUESTTYPE = "AO_54307E_GROUPTOREQUESTTYPE";
  private static final String AO_54307E_TIMEMETRIC = "AO_54307E_TIMEMETRIC";
  private static final String AO_54307E_EMAILCHANNELSETTING = "AO_54307E_EMAILCHANNELSETTING";
  private static final String AO_54307E_VIEWPORTFIELD = "AO_54307E_VIEWPORTFIELD";
  private static final String AO_54307E_VIEWPORTFIELDVALUE = "AO_54307E_VIEWPORTFIELDVALUE";
  private static final String AO_54307E_STATUSMAPPING = "AO_54307E_STATUSMAPPING";
  private static final String AO_54307E_GOAL = "AO_54307E_GOAL";
  private static final String AO_54307E_METRICCONDITION = "AO_54307E_METRICCONDITION";

  private static final String AO_7A2604_CALENDAR = "AO_7A2604_CALENDAR";
  private static final String AO_7A2604_WORKINGTIME = "AO_7A2604_WORKINGTIME";
  private static final String AO_7A2604_HOLIDAY = "AO_7A2604_HOLIDAY";

  private static final String AO_54307E_QUEUE = "AO_54307E_QUEUE";
  private static final String AO_54307E_QUEUECOLUMN = "AO_54307E_QUEUECOLUMN";
  private static final String AO_2C4E5C_MAILCONNECTION = "AO_2C4E5C_MAILCONNECTION";

  private static final String AO_C7F17E_LINGO = "AO_C7F17E_LINGO";
  private static final String AO_C7F17E_LINGO_REVISION = "AO_C7F17E_LINGO_REVISION";
  private static final String AO_C7F17E_LINGO_TRANSLATION = "AO_C7F17E_LINGO_TRANSLATION";



  public ServiceManagementHelper(final ToolsHelper toolsHelper) {
    this.toolsHelper = toolsHelper;
    this.statusManager = ComponentAccessor.getComponentOfType(StatusManager.class);
  }

  /**
   * Translates the step type
   *
   * @param stepType the SLA condition key
   * @param columnName the column the step belongs to
   * @return String
   */
  public String translateTimeMetricStep(final String stepType, final String columnName) {
    final String statusPrefix = !columnName.equalsIgnoreCase("pause") ? "Entered " : "";

    if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:assignee-sla-condition-factory:assignee-changed-hit-condition"))
      return "Assignee: Changed";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:assignee-sla-condition-factory:assignee-set-hit-condition"))
      return "Assignee: From Unassigned";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:assignee-sla-condition-factory:assignee-cleared-hit-condition"))
      return "Assignee: To Unassigned";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:assignee-sla-condition-factory:assignee-set-match-condition"))
      return "Assignee: Set";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:assignee-sla-condition-factory:assignee-not-set-match-condition"))
      return "Assignee: Not Set";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:comment-sla-condition-factory:comment-by-reporter-hit-condition"))
      return "Comment: By Customer";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:comment-sla-condition-factory:comment-for-reporter-hit-condition"))
      return "Comment: For Customers";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:due-date-passed-condition-factory:due-date-changed-hit-condition"))
      return "Due Date: Changed";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:due-date-passed-condition-factory:due-date-from-empty-hit-condition"))
      return "Due Date: From Empty";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:due-date-passed-condition-factory:due-date-to-empty-hit-condition"))
      return "Due Date: To Empty";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:due-date-passed-condition-factory:due-date-not-passed-match-condition"))
      return "Due Date: Not Passed";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:due-date-passed-condition-factory:due-date-passed-match-condition"))
      return "Due Date: Passed";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:issue-created-sla-condition-factory:issue-created-hit-condition"))
      return "Issue Created";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-cleared-hit-condition"))
      return "Resolution: Cleared";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-set-hit-condition"))
      return "Resolution: Set";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-set-match-condition"))
      return "Resolution: Set";
    else if (stepType.equalsIgnoreCase("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-not-set-match-condition"))
      return "Resolution: Not Set";
    else if (stepType.toLowerCase().startsWith("com.atlassian.servicedesk:status-sla-condition-factory:")) {
      final List<String> keys = Arrays.asList(stepType.split(":"));
      final String statusBadge = getStatusBadge(statusManager.getStatus(keys.get(keys.size() - 1)), "");
      return statusPrefix + "Status: <br/>" + statusBadge;
    } else return stepType;
  }

  /**
   * Returns if the Service Management plugin is enabled or not
   *
   * @return boolean
   */
  public boolean isServiceManagementEnabled() {
    return toolsHelper.isPluginEnabled("com.atlassian.servicedesk");
  }


  /**
   * Returns the current installed version of service management
   *
   * @return String
   */
  public String getServiceManagementVersion() {
    final PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
    final Plugin plugin = pluginAccessor.getEnabledPlugin("com.atlassian.servicedesk");
    final PluginInformation pluginInformation = plugin.getPluginInformation();
    return pluginInformation.getVersion();
  }

  /**
   * Returns true if the current version of service management is greater then or equal to the given numbers
   *
   * @return boolean
   */
  public boolean jiraVersionIsGreaterThanOrEqualTo(final int numberOne, final int numberTwo) {
    final String serviceManagementVersion = getServiceManagementVersion();
    if (Integer.parseInt(serviceManagementVersion.split("\\.")[0]) <= numberOne &&
        !(Integer.parseInt(serviceManagementVersion.split("\\.")[0]) == numberOne &&
            Integer.parseInt(serviceManagementVersion.split("\\.")[1]) >= numberTwo)) {
      return false;
    } else return true;
  }

  /**
   * Returns all the rows of the AO_2C4E5C_MAILCONNECTION table
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_2C4E5C_MAILCONNECTION() {
    return getRowsFromTable(AO_2C4E5C_MAILCONNECTION, "", "",
        "CREATED_TIMESTAMP,EMAIL_ADDRESS,FOLDER,HOST_NAME,ID,PASSWORD,PORT,PROTOCOL,PULL_FROM_DATE,TIMEOUT,TLS,UPDATED_TIMESTAMP,USER_NAME");
  }

  /**
   * Returns the rows of the AO_C7F17E_LINGO table for the given project
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_C7F17E_LINGO(final Project project) {
    return getRowsFromTable(AO_C7F17E_LINGO, "PROJECT_ID", project.getId().toString(),
        "CATEGORY,CREATED_TIMESTAMP,ID,LOGICAL_ID,PROJECT_ID,SYSTEM_I18N");
  }

  /**
   * Returns the rows of the AO_C7F17E_LINGO_REVISION table for the given lingo ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_C7F17E_LINGO_REVISION(final String ids) {
    if (!ids.equals("")) {
      return getRowsFromTableIn(AO_C7F17E_LINGO_REVISION, "LINGO_ID", ids,
          "CREATED_TIMESTAMP,ID,LINGO_ID");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_C7F17E_LINGO_TRANSLATION table for the given lingo revision ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_C7F17E_LINGO_TRANSLATION(final String ids) {
    if (!ids.equals("")) {
      return getRowsFromTableIn(AO_C7F17E_LINGO_TRANSLATION, "LINGO_REVISION_ID", ids,
          "CONTENT,CREATED_TIMESTAMP,ID,LANGUAGE,LINGO_REVISION_ID,LOCALE");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_QUEUE table for the given project
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_QUEUE(final Project project) {
    return getRowsFromTable(AO_54307E_QUEUE, "PROJECT_ID", project.getId().toString(),
        "ID,JQL,NAME,PROJECT_ID,PROJECT_KEY,QUEUE_ORDER");
  }

  /**
   * Returns the rows of the AO_54307E_QUEUECOLUMN table for the given queue ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_QUEUECOLUMN(final String queueIds) {
    if (!queueIds.equals("")) {
      return getRowsFromTableIn(AO_54307E_QUEUECOLUMN, "QUEUE_ID", queueIds,
          "COLUMN_ID,COLUMN_ORDER,ID,QUEUE_ID");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_7A2604_WORKINGTIME table for the given calendar ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_7A2604_WORKINGTIME(final String calendarIds) {
    if (!calendarIds.equals("")) {
      return getRowsFromTableIn(AO_7A2604_WORKINGTIME, "CALENDAR_ID", calendarIds,
          "CALENDAR_ID,DAY,DISABLED,END_TIME,ID,START_TIME");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_7A2604_HOLIDAY table for the given calendar ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_7A2604_HOLIDAY(final String calendarIds) {
    if (!calendarIds.equals("")) {
      return getRowsFromTableIn(AO_7A2604_HOLIDAY, "CALENDAR_ID", calendarIds,
          "CALENDAR_ID,DATE_STRING,ID,NAME,RECURRING");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_7A2604_CALENDAR table for the given calendar ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_7A2604_CALENDAR(final String calendarIds) {
    if (!calendarIds.equals("")) {
      return getRowsFromTableIn(AO_7A2604_CALENDAR, "ID", calendarIds,
          "CONTEXT,DESCRIPTION,ID,NAME,TIMEZONE");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_METRICCONDITION table for the given time metric ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_METRICCONDITION(final String timeMetricIds) {
    if (!timeMetricIds.equals("")) {
      return getRowsFromTableIn(AO_54307E_METRICCONDITION, "TIME_METRIC_ID", timeMetricIds,
          "CONDITION_ID,FACTORY_KEY,ID,PLUGIN_KEY,TIME_METRIC_ID,TYPE_NAME");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_GOAL table for the given time metric ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_GOAL(final String timeMetricIds) {
    if (!timeMetricIds.equals("")) {
      return getRowsFromTableIn(AO_54307E_GOAL, "TIME_METRIC_ID", timeMetricIds,
          "CALENDAR_ID,DEFAULT_GOAL,ID,JQL_QUERY,POS,TARGET_DURATION,TIME_METRIC_ID,TIME_UPDATED_DATE,TIME_UPDATED_MS_EPOCH");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_STATUSMAPPING table for the given request type ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_STATUSMAPPING(final String requestTypeIds) {
    if (!requestTypeIds.equals("")) {
      return getRowsFromTableIn(AO_54307E_STATUSMAPPING, "FORM_ID", requestTypeIds,
          "FORM_ID,ID,STATUS_ID,STATUS_NAME");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_VIEWPORTFIELDVALUE table for the given field ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_VIEWPORTFIELDVALUE(final String fieldIds) {
    if (!fieldIds.equals("")) {
      return getRowsFromTableIn(AO_54307E_VIEWPORTFIELDVALUE, "FIELD_ID", fieldIds,
          "FIELD_ID,FIELD_NAME,ID,VALUE,VALUE_ORDER");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_VIEWPORTFIELD table for the given request type ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_VIEWPORTFIELD(final String requestTypeIds) {
    if (!requestTypeIds.equals("")) {
      return getRowsFromTableIn(AO_54307E_VIEWPORTFIELD, "FORM_ID", requestTypeIds,
          "DESCRIPTION,DISPLAYED,FIELD_ID,FIELD_ORDER,FIELD_TYPE,FORM_ID,ID,LABEL,REQUIRED");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_GROUPTOREQUESTTYPE table for the given group ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_GROUPTOREQUESTTYPE(final String requestTypeIds) {
    if (!requestTypeIds.equals("")) {
      return getRowsFromTableIn(AO_54307E_GROUPTOREQUESTTYPE, "GROUP_ID", requestTypeIds,
          "GROUP_ID,ID,ORDER,REQUEST_TYPE_ID");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_TIMEMETRIC table for the given service desk ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_TIMEMETRIC(final String viewPortId) {
    String columns = "CREATED_DATE,CUSTOM_FIELD_ID,DEFINITION_CHANGE_DATE,DEFINITION_CHANGE_MS_EPOCH,GOALS_CHANGE_DATE,GOALS_CHANGE_MS_EPOCH," +
            "ID,NAME,SERVICE_DESK_ID";

    if(jiraVersionIsGreaterThanOrEqualTo(4,18)) {
      columns += ",CUSTOMER_VISIBLE";
    }
    return getRowsFromTableIn(AO_54307E_TIMEMETRIC, "SERVICE_DESK_ID", viewPortId, columns);
  }

  /**
   * Returns the rows of the AO_54307E_EMAILCHANNELSETTING table for the given service desk ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_EMAILCHANNELSETTING(final String viewPortId) {
    return getRowsFromTableIn(AO_54307E_EMAILCHANNELSETTING, "SERVICE_DESK_ID", viewPortId,
        "EMAIL_ADDRESS,ID,LAST_PROCEEDED_TIME,MAIL_CHANNEL_KEY,ON_DEMAND,REQUEST_TYPE_ID,SERVICE_DESK_ID");
  }

  /**
   * Returns the rows of the AO_C7F17E_PROJECT_LANGUAGE table for the given project language revision id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_C7F17E_PROJECT_LANGUAGE(final String projectLangConfigId) {
    return getRowsFromTable(AO_C7F17E_PROJECT_LANGUAGE, "PROJECT_LANG_REV_ID", projectLangConfigId,
        "ACTIVE,ID,LOCALE,PROJECT_LANG_REV_ID");
  }

  /**
   * Returns the rows of the AO_C7F17E_PROJECT_LANG_REV table for the given language config id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_C7F17E_PROJECT_LANG_REV(final String langConfigId) {
    return getRowsFromTable(AO_C7F17E_PROJECT_LANG_REV, "PROJECT_LANG_CONFIG_ID", langConfigId,
        "AUTHOR_USER_KEY,CREATED_TIMESTAMP,DEFAULT_LANGUAGE,ID,PROJECT_LANG_CONFIG_ID");
  }

  /**
   * Returns the rows of the AO_C7F17E_PROJECT_LANG_CONFIG table for the given project
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_C7F17E_PROJECT_LANG_CONFIG(final Project project) {
    return getRowsFromTable(AO_C7F17E_PROJECT_LANG_CONFIG, "PROJECT_ID", project.getId().toString(),
        "CREATED_TIMESTAMP,ID,PROJECT_ID");
  }

  /**
   * Returns the rows of the AO_54307E_VIEWPORT table for the given project
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_VIEWPORT(final Project project) {
    return getRowsFromTable(AO_54307E_VIEWPORT, "PROJECT_ID", project.getId().toString(),
        "DESCRIPTION,ID,KEY,LOGO_ID,NAME,PROJECT_ID,SEND_EMAIL_NOTIFICATIONS,THEME_ID");
  }

  /**
   * Returns the rows of the AO_54307E_CONFLUENCEKB table for the given service desk id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_CONFLUENCEKB(final String viewPortId) {
    return getRowsFromTable(AO_54307E_CONFLUENCEKB, "SERVICE_DESK_ID", viewPortId,
        "APPLINK_NAME,APPLINK_URL,ID,SPACE_NAME,SPACE_KEY");
  }

  /**
   * Returns the rows of the AO_54307E_CONFLUENCEKBENABLED table for the given service desk id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_CONFLUENCEKBENABLED(final String viewPortId) {
    return getRowsFromTable(AO_54307E_CONFLUENCEKBENABLED, "SERVICE_DESK_ID", viewPortId,
        "ENABLED,FORM_ID,ID");
  }

  /**
   * Returns the rows of the AO_54307E_CONFLUENCEKBLABELS table for the given service desk id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_CONFLUENCEKBLABELS(final String viewPortId) {
    return getRowsFromTable(AO_54307E_CONFLUENCEKBLABELS, "SERVICE_DESK_ID", viewPortId,
        "FORM_ID,LABEL");
  }

  /**
   * Returns the non-deleted rows of the AO_54307E_GROUP table for the given viewport id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_GROUP(final String viewPortId) {
    final List<Map<String, Object>> rows = new ArrayList<>();
    for (final Map<String, Object> row : getRowsFromTable(AO_54307E_GROUP, "VIEWPORT_ID", viewPortId,
        "DELETED_TIME,GROUP_NAME,ID,ORDER")) {
      if (row.get("DELETED_TIME") != null && !row.get("DELETED_TIME").toString().equals("")) {
        continue;
      } else {
        rows.add(row);
      }
    }
    return rows;
  }

  /**
   * Returns the rows of the AO_54307E_CAPABILITY table for the given service desk id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_CAPABILITY(final String viewPortId) {
    return getRowsFromTable(AO_54307E_CAPABILITY, "SERVICE_DESK_ID", viewPortId,
        "CAPABILITY_NAME,CAPABILITY_VALUE,ID,SERVICE_DESK_ID,USER_KEY");
  }

  /**
   * Returns the rows of the AO_54307E_PARTICIPANTSETTINGS table for the given service desk id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_PARTICIPANTSETTINGS(final String viewPortId) {
    return getRowsFromTable(AO_54307E_PARTICIPANTSETTINGS, "SERVICE_DESK_ID", viewPortId,
        "AUTOCOMPLETE_ENABLED,ID,MANAGE_ENABLED");
  }

  /**
   * Returns the rows of the AO_54307E_VIEWPORTFORM table for the given viewport id
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_VIEWPORTFORM(final String viewPortId) {
    return getRowsFromTable(AO_54307E_VIEWPORTFORM, "VIEWPORT_ID", viewPortId,
        "CALL_TO_ACTION,DESCRIPTION,FORM_ORDER,ICON,ICON_ID,ID,INTRO,ISSUE_TYPE_ID,KEY,NAME");
  }

  /**
   * Returns the rows of the AO_9B2E3B_RSETREV_PROJ_CONTEXT table for the given project
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_9B2E3B_RSETREV_PROJ_CONTEXT(final Project project) {
    return getRowsFromTable(AO_9B2E3B_RSETREV_PROJ_CONTEXT, "PROJECT_ID", project.getId().toString(),
        "ID,PROJECT_ID,RULESET_REVISION_ID");
  }

  /**
   * Returns the rows of the AO_9B2E3B_RULE table for the given ruleset revision ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_9B2E3B_RULE(final String ids) {
    if (!ids.equals("")) {
      return getRowsFromTableIn(AO_9B2E3B_RULE, "RULESET_REVISION_ID", ids,
          "ENABLED,ID,ORDINAL,RULESET_REVISION_ID");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_9B2E3B_RULESET table for the given ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_9B2E3B_RULESET(final String ids) {
    if (!ids.equals("")) {
      return getRowsFromTableIn(AO_9B2E3B_RULESET, "ID", ids, "ACTIVE_REVISION_ID,ID");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_9B2E3B_RULESET_REVISION table for the given ids
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_9B2E3B_RULESET_REVISION(final String ids) {
    if (!ids.equals("")) {
      return getRowsFromTableIn(AO_9B2E3B_RULESET_REVISION, "ID", ids,
          "CREATED_BY,CREATED_TIMESTAMP_MILLIS,DESCRIPTION,ID,IS_SYSTEM_RULE_SET,NAME,RULE_SET_ID,TRIGGER_FROM_OTHER_RULES");
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Returns the rows of the AO_54307E_SERVICEDESK table for the given project
   *
   * @return List of row maps
   */
  public List<Map<String, Object>> getAO_54307E_SERVICEDESK(final Project project) {
    return getRowsFromTable(AO_54307E_SERVICEDESK, "PROJECT_ID", project.getId().toString(),
        "ID,LEGACY_TRANSITION_DISABLED,OPEN_CUSTOMER_ACCESS,PROJECT_ID,PUBLIC_SIGNUP");
  }


  /**
   * Finds a key's value in a Map List
   *
   * @param list the maps to search
   * @param searchKey the key to match on
   * @param searchValue the value to match (case-insensitive)
   * @param returnKeyValue the key whose value is returned
   * @return Object
   */
  @SuppressWarnings("unchecked")
  public Object findKeyInMapList(final List<Map<String, Object>> list, final String searchKey, final String searchValue,
                                 final String returnKeyValue) {
    for (final Map<String, Object> map : list) {
      if (map.get(searchKey) != null && map.get(searchKey).toString().equalsIgnoreCase(searchValue))
        return (map.get(returnKeyValue));
    }
    return null;
  }

  /**
   * Returns the rows from a certain table, where the whereField in the whereFieldValue list
   *
   * @param table the table name
   * @param whereField the column to filter on
   * @param whereFieldValue the list of values
   * @param fields comma separated list of columns
   * @return List<Map<String, Object>>
   */
  private List<Map<String, Object>> getRowsFromTableIn(final String table, final String whereField, final String whereFieldValue,
                                                       final String fields) {
    return getRowsFromTableGeneral(table, whereField, whereFieldValue, fields, "in");
  }

  /**
   * Returns the rows from a certain table, where the whereField equals the whereFieldValue
   *
   * @param table the table name
   * @param whereField the column to filter on
   * @param whereFieldValue the value to match
   * @param fields comma separated list of columns
   * @return List<Map<String, Object>>
   */
  private List<Map<String, Object>> getRowsFromTable(final String table, final String whereField, final String whereFieldValue,
                                                     final String fields) {
    return getRowsFromTableGeneral(table, whereField, whereFieldValue, fields, "=");
  }

  /**
   * Returns the rows from a certain table, where the whereField equals ("=") or is in (otherwise) the whereFieldValue
   *
   * @param table the table name
   * @param whereField the column to filter on
   * @param whereFieldValue the value or list of values
   * @param fields comma separated list of columns
   * @param type "=" for an equals query, anything else for an in query
   * @return List<Map<String, Object>>
   */
  private List<Map<String, Object>> getRowsFromTableGeneral(final String table, final String whereField, final String whereFieldValue,
                                                            final String fields, final String type) {
    final DataBaseConnector dataBaseConnector = new DataBaseConnector();
    final List<Map<String, Object>> list = new ArrayList<>();
    ArrayList<Map<String, String>> rowArray;
    String query = "";
    if (type.equalsIgnoreCase("=")) {
      query = dataBaseConnector.generateGetQueryEquals(whereFieldValue, table, fields, whereField);
    } else {
      query = dataBaseConnector.generateGetQueryIn(whereFieldValue, table, fields, whereField, "");
    }

    try {
      rowArray = dataBaseConnector.runQueryHashMap(query, fields);
    } catch (final SQLException sqlException) {
      log.error("Error while querying table " + table, sqlException);
      return Collections.emptyList();
    }

    for (final Map<String, String> row : rowArray) {
      final HashMap<String, Object> detailsMap = new HashMap<>();

      for (final String fieldName : fields.split(",")) {
        detailsMap.put(fieldName, row.get(fieldName));
      }

      list.add(detailsMap);
    }
    return list;
  }

  /**
   * Get a time string in default readable format
   *
   * @param duration duration in milliseconds
   * @param type "time" for the "H:MM" form, otherwise the "Xh Ym" form
   * @return a formatted string with the duration in the form "H:MM" or "Xh Ym"
   */
  public String getDefaultShortFormat(final long duration, final String type) {

    long positiveDuration = duration;
    final boolean isNegative = duration < 0;
    if (isNegative) {
      positiveDuration = -duration;
    }

    final int totalNbMinutes = getRoundedMinutes(positiveDuration);
    final int nbMinutesInHour = (int) (totalNbMinutes % ONE_HOUR_MINUTES);
    final int nbHours = (int) (totalNbMinutes / ONE_HOUR_MINUTES);

    if (type.equalsIgnoreCase("time")) {
      final StringBuilder time = new StringBuilder();
      return time.append(
              String.format("%s%d:%s", (isNegative && ((nbHours > 0) || nbMinutesInHour > 0)) ? "-" : "", nbHours, nbMinutesInHour < 10 ? ("0" + nbMinutesInHour) : nbMinutesInHour))
          .toString();
    } else {
      final StringBuilder durationString = new StringBuilder();

      return durationString.append(String.format("%s%dh", (isNegative && ((nbHours > 0) || nbMinutesInHour > 0)) ? "-" : "", nbHours))
          .append((nbMinutesInHour > 0) ? (" " + String.format("%2dm", nbMinutesInHour)) : "")
          .toString();
    }
  }

  /**
   * Round the duration to the minute accuracy
   * Below one minute, 30 seconds or more is rounded up to a minute
   *
   * @param duration in millisecond
   * @return an integer with the duration in rounded minutes
   */
  private int getRoundedMinutes(final long duration) {
    // Cast as an int keep only the whole minutes
    final int totalNbMinutes = (int) (duration / (ONE_SECOND_MILLIS * ONE_MINUTE_SECONDS));

    // If at least 1 min, keep the minutes
    if (Math.abs(totalNbMinutes) >= 1) {
      return totalNbMinutes;
      // If less than 1 minute, include a second round as a minute (and keep its sign)
    } else {
      final long seconds = (duration / ONE_SECOND_MILLIS) % ONE_MINUTE_SECONDS;
      if (seconds >= ROUND_UP_POSITIVE_TRIGGER) {
        return 1;
      } else if (seconds <= ROUND_UP_NEGATIVE_TRIGGER) {
        return -1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Format a Jira status to give the same render as issue status
   *
   * @param status the status to render, may be null
   * @param cssStyle extra inline css
   * @return the HTML lozenge for the status
   */
  private String getStatusBadge(final Status status, final String cssStyle) {
    if (status == null) {
      return EMPTY_STATUS;
    }

    final String classStyle = "jira-issue-status-lozenge-" + status.getStatusCategory().getColorName().toLowerCase()
        + " jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-indeterminate jira-issue-status-lozenge-max-width-medium";

    return "<span data-id=\""
        + status.getName().replaceAll(" ", "_").replaceAll("\\W", "_")
        + "\" class=\""
        + classStyle
        + "\" style=\"max-width: 100%; "
        + cssStyle
        + "\">"
        + StringEscapeUtils.escapeHtml(status.getName())
        + "</span>";
  }
}
