/*
 * Keeps one list of Template objects and one id counter for each of post functions, conditions and
 * validators, and JAXB marshals them all together. The type string selects the list:
 * "postFunction" and "condition" have their own, and any other value goes to validators.
 * addNewTemplate takes its id value from the caller and advances that type's counter by one, so
 * reading getMaxId(type) just before each add yields a distinct value each time. Lookup and
 * deletion match templates by id within the chosen list.
 */
package com.telberia.jira.plugins.extender.workflows.model.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * Combine into one list of Custom Function Template
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FunctionTemplateContainer
{
    private static final Logger log = Logger.getLogger(FunctionTemplateContainer.class);

    @XmlElement
    private List<Template> postFunctionsTemplates = new ArrayList<Template>();

    @XmlElement
    private Long postFunctionsTemplatesMaxId;

    @XmlElement
    private List<Template> conditionsTemplates = new ArrayList<Template>();

    @XmlElement
    private Long conditionsTemplatesMaxId;

    @XmlElement
    private List<Template> validatorsTemplates = new ArrayList<Template>();

    @XmlElement
    private Long validatorsTemplatesMaxId;

    /**
     * Counters start at 0, so the first getMaxId call for each type returns 0 and returns 1 after
     * one add. JAXB builds instances through this no-arg constructor, so a counter element absent
     * from the XML stays 0.
     */
    public FunctionTemplateContainer()
    {
        this.postFunctionsTemplatesMaxId = Long.valueOf(0);
        this.conditionsTemplatesMaxId = Long.valueOf(0);
        this.validatorsTemplatesMaxId = Long.valueOf(0);
    }

    public List<Template> getPostFunctionsTemplates()
    {
        return postFunctionsTemplates;
    }

    public void setPostFunctionsTemplates(List<Template> postFunctionsTemplates)
    {
        this.postFunctionsTemplates = postFunctionsTemplates;
    }

    public List<Template> getConditionsTemplates()
    {
        return conditionsTemplates;
    }

    public void setConditionsTemplates(List<Template> conditionsTemplates)
    {
        this.conditionsTemplates = conditionsTemplates;
    }

    public List<Template> getValidatorsTemplates()
    {
        return validatorsTemplates;
    }

    public void setValidatorsTemplates(List<Template> validatorsTemplates)
    {
        this.validatorsTemplates = validatorsTemplates;
    }

    public Template getTemplate(String type, Long id)
    {
        Template template;
        if (type.equals("postFunction")) {
            template = getTypeTemplate(postFunctionsTemplates, id);
        } else if (type.equals("condition")) {
            template = getTypeTemplate(conditionsTemplates, id);
        } else {
            template = getTypeTemplate(validatorsTemplates, id);
        }
        return template;
    }

    /**
     * Uses Long.equals, so ids match by value rather than by reference. A missing id returns null.
     */
    private Template getTypeTemplate(List<Template> templates, Long id)
    {
        for (int i = 0; i < templates.size(); i++) {
            Template template = templates.get(i);
            if (template.getId().equals(id)) {
                return template;
            }
        }
        return null;
    }

    public Long getMaxId(String type)
    {
        Long maxId;
        if (type.equals("postFunction")) {
            maxId = postFunctionsTemplatesMaxId;
        } else if (type.equals("condition")) {
            maxId = conditionsTemplatesMaxId;
        } else {
            maxId = validatorsTemplatesMaxId;
        }
        return maxId;
    }

    /**
     * The maxId argument goes to the Template constructor unchanged, while the stored counter is
     * incremented separately. The counter therefore rises by one per call whatever value is
     * passed, and it never goes down, not even on delete.
     */
    public void addNewTemplate(String type, String name, String description, Long maxId, Date date, String author)
    {
        Template newTemplate = new Template(type, name, description, maxId, date, author);
        if (type.equals("postFunction")) {
            postFunctionsTemplatesMaxId = postFunctionsTemplatesMaxId + 1;
            postFunctionsTemplates.add(newTemplate);
        } else if (type.equals("condition")) {
            conditionsTemplatesMaxId = conditionsTemplatesMaxId + 1;
            conditionsTemplates.add(newTemplate);
        } else {
            validatorsTemplatesMaxId = validatorsTemplatesMaxId + 1;
            validatorsTemplates.add(newTemplate);
        }
    }

    /**
     * When no template has the id, getTemplate returns null, and List.remove(null) finds nothing
     * in a list without null elements, so the list stays as it is. Otherwise the first element
     * equal to the found template is removed.
     */
    public void deleteTemplate(String type, Long id)
    {
        if (type.equals("postFunction")) {
            postFunctionsTemplates.remove(getTemplate(type, id));
        } else if (type.equals("condition")) {
            conditionsTemplates.remove(getTemplate(type, id));
        } else {
            validatorsTemplates.remove(getTemplate(type, id));
        }
    }

}
