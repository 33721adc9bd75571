package uk.co.zenvovik.premierleague.utils.http.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;

import uk.co.zenvovik.premierleague.model.TableWorldCupResponse;

/*
 * This request is used to load data from tabela.json file.
 * The address of the file is fixed and there isn't any parameter to add to the url request
 *
 * */

public class GetWorldCupDataTableRequest extends GetHttpRequest {

    private static final String HTTPAddress = "http://data.example/tabela.json";

    private TableWorldCupResponse tableResponse;
    private String rawResponse;

    public GetWorldCupDataTableRequest() {
        super(HTTPAddress);
    }

    @Override
    public boolean isHighPriorityRequest() {
        return true;
    }

    @Override
    public void parseResultString(String result) throws JSONException {
        if (getRequestFinishedListener().isSuccessStatus()) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                rawResponse = result;
                tableResponse = mapper.readValue(result, TableWorldCupResponse.class);
            } catch (IOException e) {
                e.printStackTrace();
                throw new JSONException(e.getMessage());
            }
        }
    }

    public TableWorldCupResponse getTableResponse() {
        return tableResponse;
    }

    public String getRawResponse() { return rawResponse;}

}
