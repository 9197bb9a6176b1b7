/*
 * Keeps four lists of FunctionLibrary entries, one each for post functions, conditions, validators
 * and properties, and JAXB marshals them together as a single root element. A type string routes
 * each add and rank change to one list: "postFunction", "properties" and "condition" pick their
 * own lists, and any other non-null value falls to the validators list. Each new entry gets an id
 * one above the list's last entry. Removal and lookup match on that id, and a rank increment
 * parses and rewrites a numeric string in place.
 */
package com.telberia.jira.plugins.extender.workflows.model.library;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * Custom Functions container
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FunctionLibraryContainer
{
    private static final Logger log = Logger.getLogger(FunctionLibraryContainer.class);

    @XmlElement
    private List<FunctionLibrary> postFunctionsLibraries = new ArrayList<FunctionLibrary>();

    @XmlElement
    private List<FunctionLibrary> conditionsLibraries = new ArrayList<FunctionLibrary>();

    @XmlElement
    private List<FunctionLibrary> validatorsLibraries = new ArrayList<FunctionLibrary>();

    @XmlElement
    private List<FunctionLibrary> propertiesLibraries = new ArrayList<FunctionLibrary>();

    public List<FunctionLibrary> getPostFunctionsLibraries()
    {
        return postFunctionsLibraries;
    }

    public void setPostFunctionsLibraries(List<FunctionLibrary> postFunctionsLibraries)
    {
        this.postFunctionsLibraries = postFunctionsLibraries;
    }

    public List<FunctionLibrary> getConditionsLibraries()
    {
        return conditionsLibraries;
    }

    public void setConditionsLibraries(List<FunctionLibrary> conditionsLibraries)
    {
        this.conditionsLibraries = conditionsLibraries;
    }

    public List<FunctionLibrary> getPropertiesLibraries()
    {
        return propertiesLibraries;
    }

    public void setPropertiesLibraries(List<FunctionLibrary> propertiesLibraries)
    {
        this.propertiesLibraries = propertiesLibraries;
    }

    public List<FunctionLibrary> getValidatorsLibraries()
    {
        return validatorsLibraries;
    }

    public void setValidatorsLibraries(List<FunctionLibrary> validatorsLibraries)
    {
        this.validatorsLibraries = validatorsLibraries;
    }

    /**
     * The id is assigned before the add, so getLastId sees the list without the new entry. The
     * type is compared with equals on the string, so a null type throws NullPointerException.
     */
    public void addNewLibrary(FunctionLibrary functionLibrary, String type)
    {
        if (type.equals("postFunction")) {
            functionLibrary.setId(getLastId(getPostFunctionsLibraries()));
            postFunctionsLibraries.add(functionLibrary);
        } else if (type.equals("properties")) {
            functionLibrary.setId(getLastId(getPropertiesLibraries()));
            propertiesLibraries.add(functionLibrary);
        } else if (type.equals("condition")) {
            functionLibrary.setId(getLastId(getConditionsLibraries()));
            conditionsLibraries.add(functionLibrary);
        } else {
            functionLibrary.setId(getLastId(getValidatorsLibraries()));
            validatorsLibraries.add(functionLibrary);
        }
    }

    /**
     * Takes the id of the last element, not the largest, and adds one. For example, ids [1, 2, 5]
     * give 6, ids [4, 2] give 3, and an empty list gives 1.
     */
    private long getLastId(List<FunctionLibrary> library)
    {
        if (library.isEmpty()) {
            return 1;
        }
        return library.get(library.size() - 1).getId() + 1;
    }

    public void removePostFunctionLibrary(long idToDelete)
    {
        setPostFunctionsLibraries(removeLibraryById(getPostFunctionsLibraries(), idToDelete));
    }

    public void removePropertyLibrary(long idToDelete)
    {
        setPropertiesLibraries(removeLibraryById(getPropertiesLibraries(), idToDelete));
    }

    public void removeValidatorLibrary(long idToDelete)
    {
        setValidatorsLibraries(removeLibraryById(getValidatorsLibraries(), idToDelete));
    }

    public void removeConditionLibrary(long idToDelete)
    {
        setConditionsLibraries(removeLibraryById(getConditionsLibraries(), idToDelete));
    }

    /**
     * Edits the given list in place and returns the same reference, so the setter calls above
     * store the list they already hold. Only the first entry with the id is removed, and an
     * unknown id leaves the list unchanged.
     */
    private List<FunctionLibrary> removeLibraryById(List<FunctionLibrary> library, long idToDelete)
    {
        for (int i = 0; i < library.size(); i++) {
            if (library.get(i).getId() == idToDelete) {
                library.remove(i);
                break;
            }
        }
        return library;
    }

    /**
     * Searches whichever list the caller passes and compares the int id against each entry's id
     * with ==. Returns the first match, or null when there is none.
     */
    public FunctionLibrary getById(List<FunctionLibrary> libraries, int libraryId)
    {
        for (int i = 0; i < libraries.size(); i++) {
            if (libraries.get(i).getId() == libraryId) {
                return libraries.get(i);
            }
        }
        return null;
    }

    /**
     * Uses the same type routing as addNewLibrary and changes the matching entry inside its list.
     * The update is therefore visible through the getters without any setter call, and an unknown
     * id changes nothing.
     */
    public void incrementLibraryRankAndSave(String type, long id)
    {
        List<FunctionLibrary> libraries;
        if (type.equals("postFunction")) {
            libraries = getPostFunctionsLibraries();
        } else if (type.equals("properties")) {
            libraries = getPropertiesLibraries();
        } else if (type.equals("condition")) {
            libraries = getConditionsLibraries();
        } else {
            libraries = getValidatorsLibraries();
        }
        for (int i = 0; i < libraries.size(); i++) {
            FunctionLibrary functionLibrary = libraries.get(i);
            if (functionLibrary.getId() == id) {
                // A null or empty rank counts as 1, so its first increment stores "2", and a
                // stored "7" becomes "8". BigInteger keeps very long values from overflowing, and
                // a non-numeric rank string makes the constructor throw NumberFormatException.
                BigInteger rank = new BigInteger("1");
                if (functionLibrary.getRank() != null && !functionLibrary.getRank().equals("")) {
                    rank = new BigInteger(functionLibrary.getRank());
                }
                rank = rank.add(BigInteger.ONE);
                functionLibrary.setRank(rank.toString());
                break;
            }
        }
    }
}
