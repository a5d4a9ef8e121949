/*
 * Requests one page of episodes from the shared episode list endpoint, narrowed by a
 * caller-supplied filter string. The inherited paging base class runs the request. This class
 * gives it the URL, a form with a page size of 15, and a decoder that maps each JSON object in the
 * response to an Episode.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbsPageApi;
import com.vallenix.android.common.network.form.PageForm;
import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.Episode;

import org.json.JSONObject;

public class GetEpisodeListApi extends AbsPageApi<GetEpisodeListApi.EpisodeListForm, Episode> {
    public GetEpisodeListApi(String filter, int page) {
        super(TrumanUrl.episodeListUrl(), new EpisodeListForm(page, 15, filter));
    }

    @Override
    protected Episode decodeJsonObj(JSONObject jsonObject) throws DecodeResponseException {
        return JsonMapper.parseJsonObject(jsonObject, Episode.class);
    }

    @Override
    protected String apiName() {
        return GetEpisodeListApi.class.getSimpleName();
    }

    protected static class EpisodeListForm extends PageForm {
        private static final String PARAM_PAGE = "page";
        private static final String PARAM_FILTER = "filter";

        public EpisodeListForm(int page, int size, String filter) {
            super(page, size);
            // The page number goes to the PageForm constructor and is also added again as an
            // explicit "page" parameter, next to the filter.
            addParam(PARAM_PAGE, page);
            addParam(PARAM_FILTER, filter);
        }
    }
}
