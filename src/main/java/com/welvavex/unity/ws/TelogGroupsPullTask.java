/*
 * Downloads the telog site groups and stores them as domain values. runTask reads the service base
 * URL from a global parameter and sends an authenticated GET for the groups. Only a 200 response
 * is passed to save. save deletes every existing telog_site_group row, sorts the groups by name
 * ignoring case, and inserts them with ascending sort orders.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.sql.DomainValueTable;
import com.welvavex.unity.json.work.telog.TelogGroup;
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
 * This task fetches site groups from the telog web service and saves the results
 * to the db.
 */
public class TelogGroupsPullTask extends Task<SimpleTaskResult> {

  private final long userId;

  /**
   * Constructor
   *
   * @param userId id of currently logged in user
   * @throws TaskCreateException
   */
  public TelogGroupsPullTask(long userId) throws TaskCreateException {
    super("Telog Groups Download", State.getInstance().getTaskIdGenerator(), State
        .getInstance().getTaskResultStore());
    this.userId = userId;
  }

  @Override
  protected SimpleTaskResult runTask() {
    // The request path is appended directly to this parameter's value, so the stored value must be
    // the base URL without the path.
    final GlobalParameterData gpd = ConfigData.queryGlobalParameter(false, userId, "TELOG_DHS_TWA_URL");
    final RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(State
        .getInstance().getCredentials(), null, 10*1000, 120*1000);

    final HttpHeaders httpHeaders = new HttpHeaders();
    final HttpEntity<?> entity = new HttpEntity<>(null,httpHeaders);
    final ResponseEntity<TelogGroup.TelogGroupList> response = restTemplate.exchange(gpd.getVal() + "/api/groups?type=0",
        HttpMethod.GET, entity, TelogGroup.TelogGroupList.class);

    // Any status other than OK returns FAILURE without touching the table, so the previously
    // stored groups stay in place.
    if (response.getStatusCode()==HttpStatus.OK) {
      return save(response.getBody());
    }
    return SimpleTaskResult.FAILURE;
  }

  private SimpleTaskResult save(final TelogGroup.TelogGroupList response) {

    int i;
    // A null body is rejected before the delete, so the existing rows survive. An empty list still
    // passes this check, and the delete then leaves no groups at all.
    if (response == null) {
      LogUtils.e("Unexpected empty result from successful telog site pull");
      return SimpleTaskResult.FAILURE;
    }

    boolean hasError = false;
    // wipe all telog_site_group data, we're gonna insert our own
    DomainValueTable.TABLE.delete(false,
        "domainname = ?",
        new String[] { "telog_site_group" });

    // insert in alphabetical order
    Collections.sort(response, (telogSiteGroup, telogSiteGroup2) -> telogSiteGroup.getName().compareToIgnoreCase(telogSiteGroup2.getName()));

    // After the case-insensitive sort, the counter gives each row its position. For example, the
    // names "b", "A" and "c" are stored as A=0, b=1 and c=2.
    i=0;
    for (TelogGroup group : response) {
      DomainValue domainValue = new DomainValue("telog_site_group", group.getId(), group.getName());

      domainValue.setSortOrder(i++);

      DomainValueTable.TABLE.insert(false, domainValue);
    }
    return hasError ? SimpleTaskResult.FAILURE : SimpleTaskResult.SUCCESS;
  }
}
