// Stand-in for the Zooz payments SDK's ZoozResponseObject (billing): the body of a server answer.
package com.zooz.common.client.ecomm.beans.responses;

public abstract class ZoozResponseObject {
}
