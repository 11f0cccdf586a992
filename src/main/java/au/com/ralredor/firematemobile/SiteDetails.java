package au.com.ralredor.firematemobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The site settings screen: pick, add, change or delete a saved site. Saving makes the site the
 * default and hands its address, code and training flag back to FMBrowser.
 */
public class SiteDetails extends AppCompatActivity
{
    private DataHelper c_dataHelper;

    private Spinner c_spnSavedSites;
    private EditText c_txtSiteName;
    private EditText c_txtSiteCode;
    private EditText c_txtSiteAddress;
    private CheckBox c_chkTraining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitedetails);

        c_dataHelper = new DataHelper(getApplicationContext());

        //get layout items
        c_spnSavedSites = (Spinner) findViewById(R.id.spn_savedSites);
        c_txtSiteName = (EditText) findViewById(R.id.txt_siteName);
        c_txtSiteCode = (EditText) findViewById(R.id.txt_siteCode);
        c_txtSiteAddress = (EditText) findViewById(R.id.txt_siteAddress);
        c_chkTraining = (CheckBox) findViewById(R.id.chk_training);

        // Leaving by back reports no change
        setResult(RESULT_CANCELED);

        c_spnSavedSites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSite(parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fillSitesList();
    }

    private void fillSitesList()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                DataOperations.DatabasesTable.getSavedDatabases(c_dataHelper));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        c_spnSavedSites.setAdapter(adapter);
    }

    /**
     * Fills the fields from the saved site of that name (getData's index order).
     */
    private void showSite(String sName)
    {
        String[] sDetails = DataOperations.DatabasesTable.getData(sName, c_dataHelper);
        c_txtSiteName.setText(sDetails[2]);
        c_txtSiteCode.setText(sDetails[1]);
        c_txtSiteAddress.setText(sDetails[3]);
        c_chkTraining.setChecked("1".equals(sDetails[8]));
    }

    /**
     * Saves the site (updating the row of that name if there is one), makes it the default and
     * returns it to the caller.
     */
    public void saveSite(View view)
    {
        String sName = c_txtSiteName.getText().toString().trim();
        String sCode = c_txtSiteCode.getText().toString().trim();
        String sAddress = c_txtSiteAddress.getText().toString().trim();
        int iTraining = c_chkTraining.isChecked() ? 1 : 0;

        if (sName.equals("") || sCode.equals("") || sAddress.equals(""))
        {
            FMOperations.showToast("Please enter the Site Name, Code and Web Address.", this);
            return;
        }

        // The licensee id, server, DB name and desktop version are not known on the device
        String sID = DataOperations.DatabasesTable.getData(sName, c_dataHelper)[0];
        DataOperations.DatabasesTable.putData(sCode, sName, sAddress, 0, "", "", "", iTraining, sID, c_dataHelper);
        DataOperations.SettingsTable.setDefaultDatabase(sName, c_dataHelper);

        Intent result = new Intent();
        result.putExtra("FMAddress", sAddress);
        result.putExtra("DBCode", sCode);
        result.putExtra("IsTraining", iTraining);
        setResult(RESULT_OK, result);
        finish();
    }

    public void deleteSite(View view)
    {
        DataOperations.DatabasesTable.deleteData(c_txtSiteName.getText().toString().trim(), c_dataHelper);
        c_txtSiteName.setText("");
        c_txtSiteCode.setText("");
        c_txtSiteAddress.setText("");
        c_chkTraining.setChecked(false);
        fillSitesList();
    }
}
