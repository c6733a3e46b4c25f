package com.lanvotec.net;

/**
 * Forwards execute to the wrapped connector and returns null when there is none.
 */
class DelegatingConnector implements NetConnector, ResponseListener {

    public DelegatingConnector(NetConnector connector) {
        this.connector = connector;
    }

	private NetConnector connector;
    @Override
    public KTNetResponse execute(KTNetRequest request) {
        if (connector != null) {
            return connector.execute(request);
        }
        return null;
    }

    /**
     * Responses are ignored here.
     */
    @Override
    public void onResponse(KTNetRequest request, KTNetResponse response,
            Object data, boolean firstPage, Object context,
            Object model) {

    }

}
