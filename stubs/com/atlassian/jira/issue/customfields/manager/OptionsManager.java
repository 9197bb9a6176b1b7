// Stand-in for Jira's OptionsManager: the options of the field configurations, in memory, with their parent
// option (cascading fields) and sequence; each option is also a "CustomFieldOption" row (id, customfield: the numeric
// id of the field whose configuration holds it, value).
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class OptionsManager {
    /**
     * Option ids come from an in-memory counter starting at 10000, unlike Jira, where the entity
     * engine assigns them from its sequence.
     */
    private final AtomicLong ids = new AtomicLong(10000);
    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    public Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
        LazyLoadedOption option = new LazyLoadedOption(ids.getAndIncrement(), sequence, value, false);
        Entry entry = new Entry(option, fieldConfig == null ? null : fieldConfig.getId(), parentOptionId);
        entries.add(entry);
        // The stored row holds only id, customfield and value, unlike Jira's CustomFieldOption
        // row, which also keeps the field configuration, parent option, sequence and disabled
        // flag.
        storeRow(entry);
        return option;
    }

    public void deleteOptionAndChildren(Option option) {
        for (Option child : findByParentId(option.getOptionId())) {
            deleteOptionAndChildren(child);
        }
        entries.removeIf(entry -> entry.option.getOptionId().equals(option.getOptionId()));
        ComponentAccessor.getComponent(DelegatorInterface.class).removeByAnd("CustomFieldOption", UtilMisc.toMap("id", option.getOptionId()));
    }

    /**
     * Only the in-memory option is flagged here and no row is stored, unlike Jira, which saves the
     * disabled state.
     */
    public void disableOption(Option option) {
        find(option).setDisabled(true);
    }

    public void enableOption(Option option) {
        find(option).setDisabled(false);
    }

    public void setValue(Option option, String value) {
        find(option).setValue(value);
        entries.stream().filter(entry -> entry.option.getOptionId().equals(option.getOptionId())).forEach(OptionsManager::storeRow);
    }

    public Option findByOptionId(Long optionId) {
        return entries.stream().filter(entry -> entry.option.getOptionId().equals(optionId)).map(entry -> entry.option)
                .findFirst().orElse(null);
    }

    /** The child options of the option, in sequence order. */
    public List<Option> findByParentId(Long parentOptionId) {
        return sorted(entries.stream().filter(entry -> parentOptionId != null && parentOptionId.equals(entry.parentId)));
    }

    /** The options of the configuration (an empty set for none). */
    public Options getOptions(FieldConfig fieldConfig) {
        Long configId = fieldConfig == null ? null : fieldConfig.getId();
        return new Options(sorted(entries.stream()
                .filter(entry -> configId != null && configId.equals(entry.configId) && entry.parentId == null)));
    }

    private LazyLoadedOption find(Option option) {
        return entries.stream().filter(entry -> entry.option.getOptionId().equals(option.getOptionId()))
                .map(entry -> entry.option).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No option with id " + option.getOptionId()));
    }

    private static void storeRow(Entry entry) {
        Long customFieldId = null;
        for (CustomField field : ComponentAccessor.getComponent(CustomFieldManager.class).getCustomFieldObjects()) {
            for (FieldConfigScheme scheme : field.getConfigurationSchemes()) {
                if (scheme.getConfigs().values().stream().anyMatch(config -> config != null && config.getId().equals(entry.configId))) {
                    customFieldId = field.getIdAsLong();
                }
            }
        }
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("CustomFieldOption",
                UtilMisc.toMap("id", entry.option.getOptionId(), "customfield", customFieldId, "value", entry.option.getValue())));
    }

    private static List<Option> sorted(Stream<Entry> selected) {
        return selected.map(entry -> (Option) entry.option)
                .sorted(Comparator.comparing(Option::getSequence, Comparator.nullsFirst(Comparator.<Long>naturalOrder())))
                .collect(Collectors.toList());
    }

    private static final class Entry {
        private final LazyLoadedOption option;
        private final Long configId;
        private final Long parentId;

        private Entry(LazyLoadedOption option, Long configId, Long parentId) {
            this.option = option;
            this.configId = configId;
            this.parentId = parentId;
        }
    }
}
