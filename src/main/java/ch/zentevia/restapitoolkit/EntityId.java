package ch.zentevia.restapitoolkit;

import java.util.ArrayList;

/**
 * Definition of unique entity within database. An ID needs one or more values which results in a unique database entry.
 */
public class EntityId {
    private ArrayList<String> mIdentificationValues;

    public EntityId(ArrayList<String> identificationValues) {
        this.mIdentificationValues = identificationValues;
    }

    /**
     * Ids are equal when they hold the same number of values and each pair matches in order.
     * EndpointParser relies on this through List.contains.
     */
    @Override
    public boolean equals(Object o) {
        // Check data type
        if(o instanceof EntityId) {
            EntityId currentId = (EntityId) o;

            // Return false if ArrayList size does not equal
            if(this.getIdentificationValues().size() != currentId.getIdentificationValues().size()) {
                return false;
            }

            // Compare values
            for(int i = 0; i < this.mIdentificationValues.size(); i++) {
                if(!currentId.getIdentificationValues().get(i).equals(this.mIdentificationValues.get(i))) {
                    return false;
                }
            }

            // Return true if no value mismatch occurs
            return true;
        }

        // Else return false
        else {
            return false;
        }
    }

    /**
     * Get String representation of current identificationValues.
     * @return String like '[1234]' or '[en, 543]' depending on size
     */
    @Override
    public String toString() {
        // Example: values [en, 543] give "[en, 543]", and an empty list gives "[]".
        int i = 0;

        String stringValue = "[";

        for(String mIdentificationValue : mIdentificationValues) {
            // Check if separator between values is needed
            if(i > 0) {
                stringValue += ", ";
            }

            stringValue += mIdentificationValue;
            i++;
        }

        stringValue += "]";

        return stringValue;
    }

    public ArrayList<String> getIdentificationValues() {
        return mIdentificationValues;
    }

    public void setIdentificationValues(ArrayList<String> identificationValues) {
        this.mIdentificationValues = identificationValues;
    }
}
