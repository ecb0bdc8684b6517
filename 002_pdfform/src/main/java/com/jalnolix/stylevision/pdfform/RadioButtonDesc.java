/*
 * Holds one PDRadioButton group field while its radio forms are placed and remembers the value of
 * a selected member. Finalize writes that value as the field's current and default value and adds
 * the field to the AcroForm.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;

public class RadioButtonDesc {
    private PDRadioButton m_rb = null;
    private String m_sValue = null;
    private boolean m_isSelected = false;
    public RadioButtonDesc(PDRadioButton rb, RadioForm rf)
    {
        m_rb = rb;
        SetRadioButtonState(rf);
    }

    public PDRadioButton GetRadioButton()
    {
         return m_rb;
    }

    public void SetValue(String sVal)
    {
        m_sValue = sVal;
    }

    public void SetRadioButtonState(RadioForm rf)
    {
        // An unselected form never clears the state, so when several members are selected the last
        // one's value wins.
        if(rf.IsSelected())
        {
            m_isSelected = true;
            m_sValue = rf.GetValue();
        }
    }

    public void Finalize(PDAcroForm acroForm) throws IOException
    {
        // "Off" is skipped because it names the unselected state.
        if(m_isSelected && m_sValue != null  && ! m_sValue.equals("Off"))
        {
            m_rb.setValue(m_sValue);
            m_rb.setDefaultValue(m_sValue);
        }
        List<PDField> fieldList = acroForm.getFields();
        fieldList.add(m_rb);
    }
}
