/*
 * Downloads the Telog site type list from the TWA server and replaces the local copy with it.
 * runTask fetches the list and passes a 200 body to save. save then rewrites both the
 * TelogSiteType table and the telog_site_type domain values inside one transaction on work.db, so
 * a failure rolls back both.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.sql.DomainValueTable;
import com.welvavex.unity.json.work.telog.TelogSiteType;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.HttpWebServiceTask;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Downloads all the Telog Site Types and stores them in the Telog Site Type table.
 * The site type names are also stored, sorted by name, as values of the telog_site_type domain.
 */
public class TelogSiteTypesPullTask extends Task<SimpleTaskResult> {

    /**
     * Used only to look up the TELOG_DHS_TWA_URL global parameter that supplies the server base
     * URL.
     */
    private final long userId;

    public TelogSiteTypesPullTask(long userId) throws TaskCreateException {
        super("Telog Site types Download", State.getInstance().getTaskIdGenerator(),
                State.getInstance().getTaskResultStore());
        this.userId = userId;
    }

    /**
     * Runs a single GET against the sitetypes endpoint. Any status other than HTTP 200 returns
     * FAILURE without changing stored data.
     */
    @Override
    protected SimpleTaskResult runTask() {
        GlobalParameterData twaUrlParam =
                ConfigData.queryGlobalParameter(false, userId, "TELOG_DHS_TWA_URL");
        RestTemplate restTemplate =
                HttpWebServiceTask.getRestTemplate(State.getInstance().getCredentials(), null, 10000,
                        120000);

        HttpHeaders headers = new HttpHeaders();
        HttpEntity entity = new HttpEntity(null, headers);

        ResponseEntity<TelogSiteType.TelogSiteTypeList> response =
                restTemplate.exchange(twaUrlParam.getVal() + "/api/sitetypes?", HttpMethod.GET, entity,
                        TelogSiteType.TelogSiteTypeList.class);
        if (response.getStatusCode() == HttpStatus.OK) {
            return save(response.getBody());
        } else {
            return SimpleTaskResult.FAILURE;
        }
    }

    private SimpleTaskResult save(TelogSiteType.TelogSiteTypeList telogSiteTypes) {
        // A null body counts as a failure, and nothing is deleted.
        if (telogSiteTypes == null) {
            LogUtils.e("Unexpected empty result from successful telog site pull");
            return SimpleTaskResult.FAILURE;
        }
        boolean failure = false;
        try {
            // The callable returns null, and its value is ignored, so failure is set only when the
            // transaction throws.
            DatabaseManager.getInstance().callInTransactionOnDatabases(Collections.singletonList("work.db"), () -> {
                DomainValueTable.TABLE.delete(false, "domainname = ?", new String[]{"telog_site_type"});
                // Sorts the downloaded list in place without regard to case, so the positions
                // given below follow alphabetical order. For example, b, A, c become A, b, c.
                Collections.sort(telogSiteTypes, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
                int position = 0;
                // All stored site types are removed before the loop, so after the commit the table
                // holds exactly the downloaded list.
                TelogSiteType.deleteAll();
                for (TelogSiteType siteType : telogSiteTypes) {
                    siteType.save();
                    DomainValue domainValue =
                            new DomainValue("telog_site_type", siteType.getName(), siteType.getName());
                    // Positions count up from 0 in sorted order; for the example above, A gets 0,
                    // b gets 1 and c gets 2.
                    domainValue.setSortOrder(position++);
                    DomainValueTable.TABLE.insert(false, domainValue);
                }
                return null;
            });
        } catch (Exception e) {
            LogUtils.e("Error saving Telog Site Types", e);
            // Any exception, from the transaction or from a save inside it, is logged, and the
            // task reports FAILURE.
            failure = true;
        }
        return (failure ? SimpleTaskResult.FAILURE : SimpleTaskResult.SUCCESS);
    }
}
