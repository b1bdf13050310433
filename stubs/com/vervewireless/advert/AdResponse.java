// Stand-in for the Verve ad SDK's AdResponse (com.vervewireless.advert): the (empty) server answer.
package com.vervewireless.advert;

public class AdResponse {
}
