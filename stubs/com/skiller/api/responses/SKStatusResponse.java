package com.skiller.api.responses;
// SKELETON
public class SKStatusResponse {
}
