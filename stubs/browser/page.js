// Stand-in for the service center page's script, run in the page window (netscape.javascript.JSObject).
var ticket = 4711;
var uploads = [];

// getpostvariablejsfunction: the page's own fields for the upload request
function postVariables() {
	return "ticket=" + ticket;
}

// postjsfunction: told the ids and names of the uploaded files
function uploaded(ids, names, info) {
	uploads.push([ids, names, info]);
	java.lang.System.out.println("uploaded ids=" + ids + " names=" + names + " info=" + info);
}
